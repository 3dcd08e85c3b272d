// The search page's script, shared by index.html and iPad.html. It reaches the app through the
// "android" bridge that Main registers.
var field = document.getElementById('text');
var list = document.getElementById('history');
var listed = {};

// Back clears the field while it holds text; once it is empty, Back leaves the app.
function updateBackKey() {
    android.cancelBackKey(field.value.length > 0);
}

// Main calls this as javascript:onBackKey() when the page has taken the back key.
function onBackKey() {
    field.value = '';
    android.cancelBackKey(false);
}

// Searches the web for text and remembers it under key, a new one when none is given.
function search(text, key) {
    if (!text.trim()) {
        android.vibrate();
        return;
    }
    key = key || String(Date.now());
    android.storeValue(key, text);
    addItem(key, text);
    android.interstitial();
    location.href = 'https://www.google.com/search?q=' + encodeURIComponent(text);
}

function addItem(key, text) {
    if (listed[key]) return;
    var item = document.createElement('li');
    var link = document.createElement('span');
    link.textContent = text;
    link.onclick = function () {
        field.value = text;
        updateBackKey();
        search(text, key);
    };
    var remove = document.createElement('button');
    remove.textContent = 'Remove';
    remove.onclick = function () {
        android.removeValue(key);
        list.removeChild(item);
        delete listed[key];
    };
    item.appendChild(link);
    item.appendChild(remove);
    list.appendChild(item);
    listed[key] = true;
}

// android.loadAll calls this once for each remembered search, then once with no arguments.
function onStored(key, value) {
    if (key !== undefined) addItem(key, value);
}

document.getElementById('form').onsubmit = function () {
    search(field.value);
    return false;
};
field.oninput = updateBackKey;

var q = /[?&]q=([^&]*)/.exec(location.search);
if (q) field.value = decodeURIComponent(q[1]);
updateBackKey();
android.loadAll('onStored');
