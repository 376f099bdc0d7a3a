// Stand-in for an outside RPG Maker MV plugin (Cheat_Menu): not that plugin, only a small menu in its
// place. Key "1" (sent by the gamepad's cheat button) opens or closes it; its stylesheet is Cheat_Menu.css.
/*:
 * @plugindesc Cheat Menu
 * @author AlriRa
 */
(function () {
    var link = document.createElement('link');
    link.rel = 'stylesheet';
    link.href = 'js/plugins/Cheat_Menu.css';
    document.head.appendChild(link);

    var menu = null;

    var actions = [
        ['Gold +1000', function () { $gameParty.gainGold(1000); }],
        ['Heal party', function () { $gameParty.members().forEach(function (a) { a.recoverAll(); }); }]
    ];

    function open() {
        menu = document.createElement('div');
        menu.id = 'cheat_menu';
        menu.textContent = 'Cheat Menu';
        actions.forEach(function (a) {
            var b = document.createElement('button');
            b.textContent = a[0];
            b.addEventListener('click', function () { if ($gameParty) a[1](); });
            menu.appendChild(b);
        });
        // Taps on the menu must not reach MV's TouchInput, which would cancel the click
        ['mousedown', 'mouseup', 'touchstart', 'touchend'].forEach(function (t) {
            menu.addEventListener(t, function (e) { e.stopPropagation(); });
        });
        document.body.appendChild(menu);
    }

    function close() {
        document.body.removeChild(menu);
        menu = null;
    }

    document.addEventListener('keydown', function (e) {
        if (e.keyCode === 49) {
            if (menu) close(); else open();
        }
    });
})();
