/*
 * Declares the HTTP calls the SDK makes for rooms, speakers, dialogs, speech settings and locale
 * lists, which Retrofit turns into suspend requests whose replies are converted into BaseResponse
 * wrappers. Most calls address one room through the {room_no} path segment, filled from the roomId
 * argument, while the create, share-info and locale-list calls take no room. Request bodies are
 * the net.model request classes. The per-speaker TTS setters take a list, so one call can carry
 * enabled, gender, speed or volume settings for several speakers at once. Room-level TTS, locale,
 * engine and scenario changes instead send a single request object.
 */
package co.rendania.sdk.lingcast.net.api

import co.rendania.sdk.lingcast.net.model.AddSpeakerReq
import co.rendania.sdk.lingcast.net.model.AddSpeakerRes
import co.rendania.sdk.lingcast.net.model.BaseResponse
import co.rendania.sdk.lingcast.net.model.CreateDialogOneChannelReq
import co.rendania.sdk.lingcast.net.model.CreateDialogReq
import co.rendania.sdk.lingcast.net.model.CreateDialogRes
import co.rendania.sdk.lingcast.net.model.CreateRoomReq
import co.rendania.sdk.lingcast.net.model.CreateRoomRes
import co.rendania.sdk.lingcast.net.model.CustomVocabularyReq
import co.rendania.sdk.lingcast.net.model.FlushSpeakerTtsReq
import co.rendania.sdk.lingcast.net.model.JoinRoomReq
import co.rendania.sdk.lingcast.net.model.JoinRoomRes
import co.rendania.sdk.lingcast.net.model.LocaleListRes
import co.rendania.sdk.lingcast.net.model.RecognizeEngineReq
import co.rendania.sdk.lingcast.net.model.ResetRoomRes
import co.rendania.sdk.lingcast.net.model.RoomLocaleReq
import co.rendania.sdk.lingcast.net.model.RoomScenarioReq
import co.rendania.sdk.lingcast.net.model.RoomTtsPatchReq
import co.rendania.sdk.lingcast.net.model.ShareInfoRes
import co.rendania.sdk.lingcast.net.model.SwitchLocaleReq
import co.rendania.sdk.lingcast.net.model.SwitchTTSGenderReq
import co.rendania.sdk.lingcast.net.model.SwitchTTSReq
import co.rendania.sdk.lingcast.net.model.SwitchTTSSpeedReq
import co.rendania.sdk.lingcast.net.model.SwitchTTSVolumeReq
import co.rendania.sdk.lingcast.net.model.TextToSpeechReq
import co.rendania.sdk.lingcast.net.model.TranslateEngineReq

import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.PATCH
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path
import retrofit2.http.Query

/**
 * Paths have no leading slash, so Retrofit resolves each against the base URL's path. Most start
 * with apis/channel, while getOnlineLocales and getOfflineLocales start with channel/api/v1 and so
 * land under a different prefix. Because each function is suspend and returns the body type
 * directly, Retrofit throws HttpException on a non-2xx status instead of returning a BaseResponse,
 * so callers must catch it. Only closeRoom sends an Authorization header, and Retrofit drops that
 * header when token is null. A null version likewise omits the query parameter. Calls typed
 * BaseResponse<Any> leave the wrapped payload untyped.
 */
internal interface ApiService {
    /**
     * 创建房间
     */
    @POST("apis/channel/room")
    suspend fun createRoom(@Body req: CreateRoomReq): BaseResponse<CreateRoomRes>

    /**
     * 创建房间 V2
     */
    @POST("apis/channel/v2/room")
    suspend fun createRoomV2(@Body req: CreateRoomReq): BaseResponse<CreateRoomRes>

    /**
     * 关闭房间
     */
    @DELETE("apis/channel/api/v1/room/{room_no}")
    suspend fun closeRoom(
        @Path("room_no") roomId: String,
        @Header("Authorization") token: String?,
    ): BaseResponse<Any>

    /**
     * 获取房间信息
     */
    @GET("apis/channel/room/{room_no}")
    suspend fun getRoomInfo(
        @Path("room_no") roomId: String,
    ): BaseResponse<Any>

    /**
     * 更新房间信息
     */
    @PUT("apis/channel/room/{room_no}")
    suspend fun updateRoomInfo(
        @Path("room_no") roomId: String,
    ): BaseResponse<Any>

    /**
     * 加入房间
     */
    @POST("apis/channel/room/{room_no}/join")
    suspend fun joinRoom(
        @Path("room_no") roomId: String,
        @Body req: JoinRoomReq,
    ): BaseResponse<JoinRoomRes>

    /**
     * 添加 Speaker
     */
    @POST("apis/channel/room/{room_no}/speaker")
    suspend fun addSpeaker(
        @Path("room_no") roomId: String,
        @Body req: AddSpeakerReq,
    ): BaseResponse<AddSpeakerRes>

    /**
     * 切换 Speaker 语言
     */
    @PUT("apis/channel/room/{room_no}/speaker/locale")
    suspend fun switchLanguage(
        @Path("room_no") roomId: String,
        @Body req: SwitchLocaleReq,
    ): BaseResponse<Any>

    /**
     * 更新房间语言
     */
    @PUT("apis/channel/api/v1/speech/room/{room_no}/locale")
    suspend fun updateRoomLocale(
        @Path("room_no") roomId: String,
        @Body req: RoomLocaleReq,
    ): BaseResponse<Any>

    /**
     * 更新房间 TTS 设置
     */
    @PATCH("apis/channel/api/v1/speech/room/{room_no}/tts")
    suspend fun updateRoomTts(
        @Path("room_no") roomId: String,
        @Body req: RoomTtsPatchReq,
    ): BaseResponse<Any>

    /**
     * 切换引擎
     */
    @PUT("apis/channel/api/v1/speech/room/{room_no}/engine")
    suspend fun updateRoomEngine(
        @Path("room_no") roomId: String,
        @Body req: TranslateEngineReq,
    ): BaseResponse<Any>

    /**
     * 切换房间场景
     */
    @PUT("apis/channel/api/v1/room/{room_no}/scenario")
    suspend fun updateRoomScenario(
        @Path("room_no") roomId: String,
        @Body req: RoomScenarioReq,
    ): BaseResponse<Any>

    /**
     * 重置房间
     */
    @POST("apis/channel/room/{room_no}/reset")
    suspend fun resetRoom(
        @Path("room_no") roomId: String,
    ): BaseResponse<ResetRoomRes>

    /**
     * 获取分享信息
     */
    @GET("apis/channel/user/join-info")
    suspend fun getShareInfo(): BaseResponse<ShareInfoRes>

    /**
     * 设置指定 Speaker 的 TTS 开关
     */
    @PUT("apis/channel/room/{room_no}/speaker/tts")
    suspend fun setTtsEnabled(
        @Path("room_no") roomId: String,
        @Body reqList: List<SwitchTTSReq>,
    ): BaseResponse<Any>

    /**
     * 设置指定 Speaker 的 TTS 性别
     */
    @PUT("apis/channel/room/{room_no}/speaker/tts/gender")
    suspend fun setTtsGender(
        @Path("room_no") roomId: String,
        @Body reqList: List<SwitchTTSGenderReq>,
    ): BaseResponse<Any>

    /**
     * 设置指定 Speaker 的 TTS 语速
     */
    @PUT("apis/channel/room/{room_no}/speaker/tts/speed")
    suspend fun setTtsSpeed(
        @Path("room_no") roomId: String,
        @Body reqList: List<SwitchTTSSpeedReq>,
    ): BaseResponse<Any>

    /**
     * 设置指定 Speaker 的 TTS 音量
     */
    @PUT("apis/channel/room/{room_no}/speaker/tts/volume")
    suspend fun setTtsVolume(
        @Path("room_no") roomId: String,
        @Body reqList: List<SwitchTTSVolumeReq>,
    ): BaseResponse<Any>

    /**
     * 设置自定义词库
     */
    @PUT("apis/channel/dialog/{room_no}/custom-vocabulary")
    suspend fun setCustomVocabulary(
        @Path("room_no") roomId: String,
        @Body req: CustomVocabularyReq,
    ): BaseResponse<Any>

    /**
     * 切换房间翻译引擎
     */
    @PUT("apis/channel/dialog/{room_no}/translate-engine")
    suspend fun setTranslateEngine(
        @Path("room_no") roomId: String,
        @Body req: TranslateEngineReq,
    ): BaseResponse<Any>

    /**
     * 设置房间 TTS
     */
    @POST("apis/channel/dialog/{room_no}/tts")
    suspend fun setTextToSpeech(
        @Path("room_no") roomId: String,
        @Body req: TextToSpeechReq,
    ): BaseResponse<Any>

    /**
     * 刷新自定义词库
     */
    @POST("apis/channel/dialog/{room_no}/custom-vocabulary/refresh")
    suspend fun refreshCustomVocabulary(
        @Path("room_no") roomId: String,
    ): BaseResponse<Any>

    /**
     * 创建 Dialog
     */
    @POST("apis/channel/api/v1/room/dialog")
    suspend fun createDialog(@Body req: CreateDialogReq): BaseResponse<CreateDialogRes>

    /**
     * 创建单通道 Dialog
     */
    @POST("apis/channel/api/v1/room/mono-dialog")
    suspend fun createDialogOneChannel(@Body req: CreateDialogOneChannelReq): BaseResponse<CreateDialogRes>

    /**
     * 刷新 Speaker TTS
     */
    @PUT("apis/channel/room/{room_no}/speaker/tts/flush")
    suspend fun flushSpeakerTts(
        @Path("room_no") roomId: String,
        @Body req: FlushSpeakerTtsReq,
    ): BaseResponse<Any>

    /**
     * 切换房间识别引擎
     */
    @PUT("apis/channel/v2/dialog/{room_no}/engine")
    suspend fun setRecognizeEngine(
        @Path("room_no") roomId: String,
        @Body req: RecognizeEngineReq,
    ): BaseResponse<Any>

    /**
     * 获取在线语言列表
     */
    @GET("channel/api/v1/config/online-locales")
    suspend fun getOnlineLocales(
        @Query("version") version: String?,
    ): BaseResponse<LocaleListRes>

    /**
     * 获取离线语言列表
     */
    @GET("channel/api/v1/config/offline-locales")
    suspend fun getOfflineLocales(
        @Query("version") version: String?,
    ): BaseResponse<LocaleListRes>
}
