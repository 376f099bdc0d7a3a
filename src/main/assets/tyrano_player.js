// tyrano_player.js: loaded by AlriRa's TyranoActivity into a TyranoBuilder game's index.html.
// _tyrano_player pauses and resumes the game's sound; saves go to appJsInterface (.sav files).
var _tyrano_player = (function () {
    var media = [];
    var contexts = [];
    var paused = [];

    // Remember every audio/video element that plays, in the page or not (new Audio())
    var play = HTMLMediaElement.prototype.play;
    HTMLMediaElement.prototype.play = function () {
        if (media.indexOf(this) < 0) media.push(this);
        return play.apply(this, arguments);
    };

    // Remember every WebAudio context the page makes
    var AC = window.AudioContext || window.webkitAudioContext;
    if (AC) {
        var Tracked = function (options) {
            var ctx = options === undefined ? new AC() : new AC(options);
            contexts.push(ctx);
            return ctx;
        };
        Tracked.prototype = AC.prototype;
        window.AudioContext = Tracked;
        if (window.webkitAudioContext) window.webkitAudioContext = Tracked;
    }

    function allContexts() {
        var list = contexts.slice();
        if (window.Howler && Howler.ctx && list.indexOf(Howler.ctx) < 0) list.push(Howler.ctx);
        return list;
    }

    // TyranoScript's jQuery storage helpers: the value is kept as escaped JSON, one line per file
    function useAppStorage() {
        if (!window.jQuery) return;
        jQuery.setStorage = function (key, val) {
            appJsInterface.setStorage(key, escape(JSON.stringify(val)));
        };
        jQuery.getStorage = function (key) {
            var s = appJsInterface.getStorage(key);
            return s ? unescape(s) : null;
        };
    }
    useAppStorage();
    document.addEventListener('DOMContentLoaded', useAppStorage);

    return {
        pauseAllAudio: function () {
            paused = media.filter(function (m) { return !m.paused; });
            paused.forEach(function (m) { m.pause(); });
            allContexts().forEach(function (c) { c.suspend(); });
        },
        resumeAllAudio: function () {
            paused.forEach(function (m) {
                var p = m.play();
                if (p && p.catch) p.catch(function () {});
            });
            paused = [];
            allContexts().forEach(function (c) { c.resume(); });
        }
    };
})();
