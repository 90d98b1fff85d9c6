package co.rendania.translation.config

/**
 * 翻译播放音频拉流配置。
 *
 * @property intervalMs 拉流间隔，单位毫秒。
 * @property lengthInByte 可选。长度，单位字节。
 */
data class TmkTranslationPlaybackAudioPullConfig @JvmOverloads constructor(
    val intervalMs: Int = 20,
    val lengthInByte: Int? = null,
)
