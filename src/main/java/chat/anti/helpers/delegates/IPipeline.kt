/*
 * Declares an empty interface whose type parameter T is covariant.
 */
package chat.anti.helpers.delegates

interface IPipeline<out T> {

}
