package android.majiaqi.lib.network.client

/** A request failure with a message fit to show the user. */
class NetError(message: String) : Exception(message)
