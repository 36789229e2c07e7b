/* Stand-in for the sixrpg cgnetwork library: a failed call, with its code. */
package com.sixrpg.cgnetwork.core.exception

class ApiException(val code: Int, msg: String?) : Exception(msg)
