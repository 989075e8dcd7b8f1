package core.common.base.rx

/** Marks a class that subscribes to the app's EventBus events. */
interface EventListener
