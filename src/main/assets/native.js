// Bridges the studio page to the app; evaluated after every page load, it sets itself up once per page.
(function () {
    if (window.DVSNativeReady) return;
    window.DVSNativeReady = true;
    function post(message) { window.DVSNative.postMessage(JSON.stringify(message)); }
    // Clipboard writes go to Android's clipboard
    var clipboard = navigator.clipboard;
    if (clipboard && clipboard.writeText) {
        var write = clipboard.writeText.bind(clipboard);
        clipboard.writeText = function (text) { if (!window.DVSNative) return write(text); post({type: 'clipboard', text: String(text)}); return Promise.resolve(); };
    }
    // Files made in the page (blob: or data: download links) go to the app's save flow instead of a download
    document.addEventListener('click', function (e) {
        var a = e.target && e.target.closest ? e.target.closest('a[download]') : null;
        if (!a || !window.DVSNative || !/^(blob|data):/.test(a.href)) return;
        e.preventDefault();
        fetch(a.href).then(function (r) { return r.blob(); }).then(function (blob) {
            return blob.arrayBuffer().then(function (buffer) {
                var bytes = new Uint8Array(buffer), s = '';
                for (var i = 0; i < bytes.length; i += 8192) s += String.fromCharCode.apply(null, bytes.subarray(i, i + 8192));
                post({type: 'export', data: btoa(s), name: a.download || 'qr-code', mime: blob.type});
            });
        });
    }, true);
})();
