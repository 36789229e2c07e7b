/* Stand-in for the sixrpg cgnetwork library: result codes. */
package com.sixrpg.cgnetwork.core.bean

enum class ResCode(val code: Int) {
    NETWORK_ERROR(-1)
}
