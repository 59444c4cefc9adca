/*
 * Retrofit interface for the dialogue endpoints. Each suspend function POSTs its request object as
 * a JSON body and returns the server's answer inside a ResultResponse.
 */
package chat.anti.apiv2.dialogues.api

import chat.anti.apiv2.common.ResultResponse
import retrofit2.http.Body
import retrofit2.http.POST

internal interface DialogueApi {

    /**
     * The leading "./" makes each path resolve relative to the Retrofit base URL. Only getMyChats
     * returns a list of dialogues.
     */
    @POST("./functions/v2:chat.my")
    suspend fun getMyChats(@Body request: GetMyChatsRequest): ResultResponse<List<DialogueDto>>

    @POST("./functions/v2:chat.getPrivate")
    suspend fun getPrivateDialogue(@Body request: GetPrivateDialogueRequest): ResultResponse<DialogueDto>

    @POST("./functions/v2:chat.message.sendText")
    suspend fun sendTextMessage(@Body request: SendMessageTextRequest): ResultResponse<SendMessageResponse>

    @POST("./functions/v2:chat.message.love")
    suspend fun loveMessage(@Body request: LoveMessageRequest): ResultResponse<LoveMessageResponse>
}
