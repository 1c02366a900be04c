/*
 * Moves a banner view between the header and footer slots of the layout manager, or removes it,
 * according to a JSON position argument. While the banner state is 1, the call reschedules itself
 * every second until the state changes. Only then does it apply the position and send a success
 * callback.
 */
package com.evsalia.nest.plugins;

import android.content.Intent;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.evsalia.nest.SimpleLayoutManager;

import java.util.HashMap;

/**
 * バナ広告の表示と位置を返す<br>
 *   JS側からのプラグイン構成<br>
 *     plugins.banner(key, {position:"hide"});<br>
 *     plugins.banner(key, {position:"header"});<br>
 *     plugins.banner(key, {position:"footer"});<br>
 */
public class banner extends AbstractPlugin{

	@Override
	public void execute(String[] args){
		executeInternal(args);
	}

	/**
	 * 本メソッドは、バナー広告の読込状態を判定し、処理を進めるための制御を行う
	 * @param data JavaScriptの引数
	 */
	public void executeInternal(final String[] data){
		final SimpleLayoutManager layoutManager = (SimpleLayoutManager)this.layoutManager;

		// バナーの読み込み中の場合
		if(layoutManager.getBannerState() ==  1){
			// Retries through execute after 1000 ms with the same arguments, so the single
			// callback comes from the retry that finally proceeds.
			postDelayed(new Runnable() {
	            public void run() {
	                execute(data);
	            }
	        }, 1000);
			return;
		}

		if(data.length > 0){
			// 1.JSONデータである引数の文字列をMapに変換する
			HashMap<String, String> m = new HashMap<String, String>();
			GsonBuilder gsonBuilder = new GsonBuilder();
			Gson g = gsonBuilder.create();
			// Parses a JSON object such as {"position":"footer"}; a missing or unknown position
			// still ends in a success callback.
			m = g.fromJson(data[0], m.getClass());

			// 2.positionキーに応じた、配置変更処理
			String val = m.get("position");
			if(val != null){
				if("hide".equals(val)){
					layoutManager.clearHeader();
					layoutManager.clearFooter();
				}else if("header".equals(val)){
					// 下⇒上に変更する場合、下ヘッダを消す
					layoutManager.clearFooter();
					// The opposite slot is cleared in every case, but the banner view is placed
					// only when the state is 2; otherwise only update runs.
					if(layoutManager.getBannerState() ==  2){
						layoutManager.setHeaderView(layoutManager.getBannerView());
					}
					layoutManager.update();
				}else if("footer".equals(val)){
					// 上⇒下に変更する場合、上ヘッダを消す
					layoutManager.clearHeader();
					if(layoutManager.getBannerState() ==  2){
						layoutManager.setFooterView(layoutManager.getBannerView());
					}
					layoutManager.update();
				}
			}
		}

		this.callbackWithMessage(0,null);
	}

	@Override
	public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
		return false;
	}
}
