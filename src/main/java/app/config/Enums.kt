package app.config

enum class LiveResumeBehavior { LIVE_EDGE, POSITION }

enum class WakeMode { NONE, LOCAL, NETWORK }

enum class TaskRemovedBehavior { STOP, CONTINUE }

/** A remote command; [jsName] is its name in JS and in `perCommandHandling`. */
enum class PlaybackCapability(val jsName: String) {
    PLAY_PAUSE("playPause"),
    NEXT("next"),
    PREVIOUS("previous"),
    SKIP_FORWARD("skipForward"),
    SKIP_BACKWARD("skipBackward"),
    SEEK("seek"),
    STOP("stop"),
}

enum class RemoteControlHandling { NATIVE, JS, HYBRID }
