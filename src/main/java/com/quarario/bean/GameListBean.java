/*
 * Wraps a single GamelistDataBean in the field gameList, which is exposed through setGamelist and
 * getGamelist.
 */
package com.quarario.bean;

/**
 *  游戏列表的 data
 */

public class GameListBean {

    private GamelistDataBean gameList;

    public void setGamelist(GamelistDataBean gameList) {
        this.gameList = gameList;
    }

    public GamelistDataBean getGamelist() {
        return gameList;
    }
}
