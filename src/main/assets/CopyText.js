//=============================================================================
// CopyText.js
//=============================================================================
/*:
 * @plugindesc Copy texts from windows.
 * @author AlriRa
 *
 * @help Puts the text each message window shows on the clipboard (through
 * NWJSApi.setClipboard), so the gamepad's translate button can read it.
 */
(function () {
    var _startMessage = Window_Message.prototype.startMessage;
    Window_Message.prototype.startMessage = function () {
        _startMessage.call(this);
        var text = this.convertEscapeCharacters($gameMessage.allText());
        // Drop the codes that are left, e.g. \x1bC[2], \x1bI[5], \x1b{, \x1b.
        text = text.replace(/\x1b([\$\.\|\^!><\{\}\\]|[A-Z]+(\[\d*\])?)/gi, '');
        if (text) NWJSApi.setClipboard(text);
    };
})();
