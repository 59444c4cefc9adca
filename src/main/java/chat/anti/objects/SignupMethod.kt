/*
 * Names the two ways an account can be signed up: Login or Google.
 */
package chat.anti.objects

enum class SignupMethod {
    Login,
    Google,
}
