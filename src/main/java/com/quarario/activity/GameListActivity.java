/*
 * Lists game names fetched from the server. initUI wires the back button and a vertical
 * RecyclerView. initData fetches the list on a new thread, parses it and hands the names to a
 * quick adapter on the UI thread, or shows a short toast when the reply has a non-zero code or
 * cannot be read. A BACKHOME bus event finishes the screen.
 */
package com.quarario.activity;

import android.app.Activity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.google.gson.Gson;
import com.quarario.OKHTTP.okHttpUtils;
import com.quarario.R;
import com.quarario.adapter.SpacesItemDecoration;
import com.quarario.api.Api;
import com.quarario.bean.GameListBean;
import com.quarario.utils.DisplayUtils;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.List;

/**
 * 游戏列表
 */
public class GameListActivity extends BaseActivity {
    private RecyclerView mRecyclerView;

    @Override
    public int getLayoutId() {
        return R.layout.gamelist_activity;
    }

    @Override
    public void initUI() {
        TextView mBack = (TextView) findViewById(R.id.gamelist_back);
        mBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        mRecyclerView = (RecyclerView) findViewById(R.id.gamelist_recycler);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        // Leaves a 4 dp gap, converted to pixels, under every row.
        mRecyclerView.addItemDecoration(new SpacesItemDecoration(DisplayUtils.dp2px(this, 4)));
    }

    @Override
    public void initData() {
        // okHttpUtils.get blocks, so the request cannot run on the main thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String result = okHttpUtils.get(Api.BASEURL_GET_GAME_LIST);
                    JSONObject jsonObject = new JSONObject(result);
                    // Only code 0 is treated as success; a missing code throws JSONException,
                    // which ends in the failure toast.
                    if (jsonObject.getInt("code") == 0) {
                        // The "data" object is turned back into text so Gson can map it onto
                        // GameListBean; the names sit in data.gamelist.list.
                        GameListBean gameListBean = new Gson().fromJson(jsonObject.getJSONObject("data").toString(), GameListBean.class);
                        final List<String> games = gameListBean.getGamelist().getList();
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                mRecyclerView.setAdapter(new BaseQuickAdapter<String, BaseViewHolder>(R.layout.item_game, games) {
                                    @Override
                                    protected void convert(BaseViewHolder helper, String item) {
                                        helper.setText(R.id.game_name, item);
                                    }
                                });
                            }
                        });
                        // Returning here skips the failure toast below, which is reached only on a
                        // non-zero code or a caught exception.
                        return;
                    }
                } catch (IOException | JSONException e) {
                    e.printStackTrace();
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(GameListActivity.this, "获取游戏列表失败", Toast.LENGTH_SHORT).show();
                    }
                });
            }
        }).start();
    }

    @Override
    public void release() {
        // The isFinishing check stops a second finish when the screen is already closing.
        if (!isFinishing()) {
            finish();
        }
    }

    /**
     * This screen does nothing for CLOSEWINDOWS or OPENWINDOWS.
     */
    @Override
    public void closeWindows() {

    }

    @Override
    public void openWindows() {

    }

    @Override
    public Activity getActivity() {
        return this;
    }
}
