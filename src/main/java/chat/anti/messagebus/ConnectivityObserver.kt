/*
 * Empty interface with no members, implemented by AndroidConnectivityObserver.
 */
package chat.anti.messagebus

interface ConnectivityObserver
