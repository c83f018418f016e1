package app.tasks

/** Holds the callback registration of a pending task. */
class CallbackHolder
