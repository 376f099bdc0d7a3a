// NWJS.js: gives the game's page the Node / NW.js calls it expects (require('fs'), require('path'),
// process, require('nw.gui')), answered by window.NWJSApi. Injected before </body> by AlriRa.
(function () {
    var api = window.NWJSApi;
    var execDir = api.execDir();

    // Node throws this when a path is missing; NWJSApi only returns "" or false
    function enoent(p) {
        var e = new Error("ENOENT: no such file or directory, '" + p + "'");
        e.code = 'ENOENT';
        return e;
    }

    var fs = {
        existsSync: function (p) { return api.existsSync(String(p)); },
        mkdirSync: function (p) { api.mkdirSync(String(p)); },
        writeFileSync: function (p, data) { api.writeFileSync(String(p), String(data)); },
        appendFileSync: function (p, data) { api.appendFileSync(String(p), String(data)); },
        unlinkSync: function (p) { api.unlinkSync(String(p)); },
        // NWJSApi gives text only, so the content is a string with or without an encoding
        readFileSync: function (p) {
            if (!api.existsSync(String(p))) throw enoent(p);
            return api.readFileSync(String(p));
        },
        readdirSync: function (p) { return JSON.parse(api.readdirSync(String(p))); },
        statSync: function (p) {
            p = String(p);
            if (!api.existsSync(p)) throw enoent(p);
            var file = api.isFile(p), dir = api.isDir(p);
            return {
                isFile: function () { return file; },
                isDirectory: function () { return dir; }
            };
        }
    };

    // "." and ".." are resolved; a leading and a trailing "/" are kept, as Node does
    function normalize(p) {
        var abs = p.charAt(0) === '/';
        var out = [];
        p.split('/').forEach(function (s) {
            if (s === '' || s === '.') return;
            if (s === '..' && out.length && out[out.length - 1] !== '..') out.pop();
            else if (s !== '..' || !abs) out.push(s);
        });
        var r = (abs ? '/' : '') + out.join('/');
        if (out.length && p.charAt(p.length - 1) === '/') r += '/';
        return r || (abs ? '/' : '.');
    }

    var path = {
        sep: '/',
        delimiter: ':',
        normalize: normalize,
        join: function () {
            var parts = Array.prototype.filter.call(arguments, function (a) { return a !== ''; });
            return parts.length ? normalize(parts.join('/')) : '.';
        },
        // Relative paths start at process.cwd(); NWJSApi.normalizePath gives the absolute form
        resolve: function () {
            var p = '';
            for (var i = arguments.length - 1; i >= 0 && p.charAt(0) !== '/'; i--) {
                if (arguments[i]) p = arguments[i] + '/' + p;
            }
            if (p.charAt(0) !== '/') p = process.cwd() + '/' + p;
            return api.normalizePath(p) || '/';
        },
        dirname: function (p) {
            p = String(p).replace(/\/+$/, '');
            var i = p.lastIndexOf('/');
            return i > 0 ? p.slice(0, i) : (i === 0 ? '/' : '.');
        },
        basename: function (p, ext) {
            var b = String(p).replace(/\/+$/, '').split('/').pop();
            if (ext && b !== ext && b.slice(-ext.length) === ext) b = b.slice(0, -ext.length);
            return b;
        },
        extname: function (p) {
            var b = path.basename(p);
            var i = b.lastIndexOf('.');
            return i > 0 ? b.slice(i) : '';
        }
    };

    // RPG Maker MV asks for the window at boot (SceneManager.initNwjs) and for devtools on F8
    var win = {
        on: function () {},
        showDevTools: function () {},
        close: function () { window.close(); }
    };
    var gui = { Window: { get: function () { return win; } } };

    var modules = { fs: fs, path: path, 'nw.gui': gui };

    window.require = function (name) {
        if (modules[name]) return modules[name];
        throw new Error("Cannot find module '" + name + "'");
    };

    window.process = {
        platform: 'android',
        env: {},
        versions: { 'node-webkit': '0.29.4' },
        // MV keeps its saves in path.dirname(process.mainModule.filename) + "/save/"
        mainModule: { filename: execDir + '/index.html' },
        cwd: function () { return execDir; }
    };
})();
