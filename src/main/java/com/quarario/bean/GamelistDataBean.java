/*
 * Wraps the game names; getList returns whatever setList last stored, or null before that.
 */
package com.quarario.bean;

import java.util.List;

/**
 * 游戏列表：游戏名
 */
public class GamelistDataBean {

    private List<String> list;

    public void setList(List<String> list) {
        this.list = list;
    }

    public List<String> getList() {
        return list;
    }
}
