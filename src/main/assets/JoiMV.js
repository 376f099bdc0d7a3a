//=============================================================================
// JoiMV.js
//=============================================================================
/*:
 * @plugindesc Keeps RPG Maker MV saves through AlriRa's NWJSApi.
 * @author AlriRa
 *
 * @help Replaces StorageManager's local file functions with NWJSApi.saveFile,
 * getFile, isFileExists and removeFile. Files keep the names MV gives them
 * (file1.rpgsave, global.rpgsave, config.rpgsave) in the game's save folder.
 */
(function () {
    // The bare file name (e.g. "file1.rpgsave"); NWJSApi puts it in the save folder itself
    function fileName(savefileId) {
        return StorageManager.localFilePath(savefileId).split('/').pop();
    }

    StorageManager.isLocalMode = function () {
        return true;
    };

    StorageManager.saveToLocalFile = function (savefileId, json) {
        NWJSApi.saveFile(fileName(savefileId), LZString.compressToBase64(json));
    };

    StorageManager.loadFromLocalFile = function (savefileId) {
        var name = fileName(savefileId);
        var data = NWJSApi.isFileExists(name) ? NWJSApi.getFile(name) : null;
        return LZString.decompressFromBase64(data);
    };

    StorageManager.localFileExists = function (savefileId) {
        return NWJSApi.isFileExists(fileName(savefileId));
    };

    StorageManager.removeLocalFile = function (savefileId) {
        NWJSApi.removeFile(fileName(savefileId));
    };
})();
