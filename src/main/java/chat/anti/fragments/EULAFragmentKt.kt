/*
 * Fragment result key, also the bundle key, carrying the agreement answer.
 */
package chat.anti.fragments

const val REQUEST_KEY = "eula_accepted"
