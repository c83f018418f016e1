/*
 * The multiplier is the sign of the offset: LEFT gives -1000 px and RIGHT gives 1000 px.
 */
package app.listeners

/**
 * Direction of a panel switch in ActivityOnboarding: the outgoing panel moves by multiplier * 1000
 * px and the incoming one starts from the opposite side. LEFT moves forward, RIGHT goes back.
 */
enum class SlideDirection(val multiplier: Int) {
    LEFT(-1),
    RIGHT(1)
}
