// The page side of the LockTask plugin (es.selranor.plugins.LockTask). The plugin calls
// window.LockTask.fireEvent("LockTaskModeEntering") and "LockTaskModeExiting"; page code listens
// with document.addEventListener(name, ...).
(function () {
    function action(name) {
        return function (success, error, args) {
            cordova.exec(success, error, "LockTask", name, args || []);
        };
    }

    window.LockTask = {
        fireEvent: function (name) {
            cordova.fireDocumentEvent(name);
        },
        startLockTask: action("START_LOCK_TASK"),
        stopLockTask: action("STOP_LOCK_TASK"),
        isLockTaskSupported: action("IS_LOCK_TASK_SUPPORTED"),
        isTaskLocked: action("IS_TASK_LOCKED"),
        isAccessibilityEnabled: action("IS_ACCESSIBILITY_ENABLED"),
        getUnpinReason: action("GET_UNPIN_REASON"),
        // args: title, message, positive label, cancel label, error title, error message
        askAccessibilityPermission: action("ASK_ACCESSIBILITY_PERMISSION"),
        getAndroidType: action("GET_ANDROID_TYPE"),
        isEmulator: action("IS_EMULATOR"),
        getBuildInfo: action("GET_BUILD_INFO")
    };
})();
