/* Stand-in for the sixrpg anti-addiction kit: the game server's login answer. */
package com.sixrpg.opalyer.antiaddictionkit.bean

class LoginResult(val token: String)
