/* Stand-in for the sixrpg anti-addiction kit: the game server's answer, code 0 being ok. */
package com.sixrpg.opalyer.antiaddictionkit.bean;

public class BaseResult<T> {
    public int code;
    public String msg;
    public T data;

    public boolean isOk() {
        return code == 0;
    }
}
