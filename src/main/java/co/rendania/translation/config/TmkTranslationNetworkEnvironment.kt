/*
 * Defines two file-level strings, each produced by passing a byte array and a second eight-byte
 * array to StringDecryptor.stringFog.decrypt. Both are computed once, when the file's top-level
 * properties initialize, and are private to this file.
 */
package co.rendania.translation.config

import app.crypto2.StringDecryptor
/** 文件级加密字符串常量，在类加载时解密。 */
private val primaryEnvironmentValue: String = StringDecryptor.stringFog.decrypt(
    byteArrayOf(105, 72, 53, -71, -17, -19, -62, 9, 117, 81, 42, -28, -24, -91, -116, 72, 114, 80, 32, -67, -11, -72, -125, 11, 117, 89, 50, -67, -78, -93, -124, 75, 100, 87, 36, -67, -24, -69, -120, 8, 111, 89, 53, -26),
    byteArrayOf(1, 60, 65, -55, -100, -41, -19, 38)
)

private val secondaryEnvironmentValue: String = StringDecryptor.stringFog.decrypt(
    byteArrayOf(-22, 20, -96, -88, -37, 110, 123, 36, -29, 16, -67, -11, -38, 53, 45, 101, -25, 15, -6, -84, -63, 57, 49, 96, -25, 20, -96, -76, -51, 122, 55, 100, -83),
    byteArrayOf(-126, 96, -44, -40, -88, 84, 84, 11)
)

/** Service environment the SDK talks to when no base URL override is set. */
enum class TmkTranslationNetworkEnvironment(internal val baseURL: String) {
    TEST(primaryEnvironmentValue),
}
