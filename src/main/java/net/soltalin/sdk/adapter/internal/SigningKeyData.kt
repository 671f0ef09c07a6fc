package net.soltalin.sdk.adapter.internal

/**
 * The request-signing key, XOR-masked as [ConfigApi] expects.
 */
internal object SigningKeyData {
    val encoded = intArrayOf(
        172, 99, 116, 127, 32, 72, 151, 34, 177, 15, 215, 222, 19, 132, 162, 149, 105, 50, 38,
        76, 163, 158, 73, 63, 177, 103, 108, 204, 45, 82, 174, 153, 177, 87, 133, 72, 25
    )
}
