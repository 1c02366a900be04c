/*
 * Creates plugin objects by class name at runtime and runs them, and also holds the listeners that
 * receive activity results. invoke builds the class name from the first argument and gives the
 * plugin the shared context, view, layout manager and this list. It then calls init before
 * execute. Any exception is printed and, when a key was given, is reported back through the static
 * callback with code 1.
 */
package com.evsalia.nest.plugins;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.evsalia.nest.ActivityResultListener;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * プラグイン関連の機能を提供する
 * プラグインの動作に対して権限・サーバ設定などの規制をかけたい場合は、
 * 当クラスに制御処理を追加する。
 */
public class PluginAdapter extends ArrayList<ActivityResultListener> {
    private Context context = null;
    private View view = null;
    private Object layoutManager = null;

    private static final long serialVersionUID = 2241614314909146117L;

    /**
     * プラグインから呼び出しされる
     * 本メソッドでは、プラグインの実行処理を行う際に、
     * プラグインに対して権限やサーバ設定などで実行を制限したい場合、
     * 本メソッドに制御処理を追加する
     * @param args プラグイン情報
     *   args[0] プラグインクラス名
     *   args[1] JavaScriptからpluginExecute等の結果を受け取るためのKey
     *   args[2]～ プラグイン毎のデータ
     */
    public void invoke(String... args) {

        try {

            if(args != null && args.length > 0){
                // 実引数でクラス生成
                Class<?> c = Class.forName("com.evsalia.nest.plugins." + args[0].toLowerCase().replace(".", ""));
                AbstractPlugin plugin = (AbstractPlugin)c.newInstance();
                plugin.context = context;
                plugin.view = view;
                plugin.fKey = args[1];
                plugin.layoutManager = layoutManager;
                plugin.activityResultListenerList = this;

                // プラグイン情報の2以降が引数になる
                String[] pluginArgs = Arrays.copyOfRange(args, 2, args.length);

                // 初期化
                plugin.init();
                // 処理を実行
                plugin.execute(pluginArgs);
            }

        } catch (Exception e) {
            e.printStackTrace();
            // キーがあれば、JavaScript側にエラーを返す
            if (args != null && args.length > 1) {
                AbstractPlugin.callback(view, args[1], 1, e.getMessage());
            }
        }
    }

    // アクセッサ
    public Context getContext() {
        return context;
    }
    public void setContext(Context context) {
        this.context = context;
    }
    public View getView() {
        return view;
    }
    public void setView(View view) {
        this.view = view;
    }
    public void setLayoutManager(Object layoutManager) {
        this.layoutManager = layoutManager;
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Walks from the end, so a listener that removes itself during its call does not shift the
        // indexes of the entries still to be visited.
        for (int i = size() - 1; i >= 0; i--) {
            get(i).onActivityResult(requestCode, resultCode, data);
        }
    }
}
