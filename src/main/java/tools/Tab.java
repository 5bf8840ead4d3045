/*
 * Switches the icons of a five-tab bar in the hosting activity and holds static menu flags that
 * other classes read and set. showTab finds each tab's ImageView by the resource name
 * "<name>_icon" and gives the selected tab the "<name>2" drawable and the others "<name>". The
 * constructor overwrites the static context, so the latest Tab decides which activity is searched.
 */
package tools;

import android.app.Activity;
import android.content.Context;
import android.widget.ImageView;

import com.almefen.MyPlayer;
import com.jalvinor.qingsu.HallFragment;

public class Tab {
	public static Context context;
	public static boolean SHOW=true;//菜单是否切换
	public static boolean POP=false;//新的对话，是否弹出菜单
	public static long second=0;//内存中定义新的对话的具体时间
	public HallFragment hall_fragment;
	User user;
	public Tab(Context context){
		this.context=context;
		user=new User(context);
	}
	public void setHall(HallFragment hall_fragment){
		this.hall_fragment=hall_fragment;
	}
	public void showTab(int which){
		// Index 1 is the only tab where MyPlayer playback survives a switch.
		if (which!=1){//切换到其他标签时，停止正在播放的录音
			MyPlayer.getInstance(context).Stop();
		}
		String pack=context.getApplicationInfo().packageName;
		String[] name={"main_hall","main_feed","main_talk","main_letter","main_home"};
		for (int i=0;i<name.length;i++){
			// getIdentifier returns 0 for an unknown name, so every view and drawable named here
			// must exist in the activity's layout and resources.
			int id=context.getResources().getIdentifier(name[i]+"_icon", "id", pack);
			int iid=context.getResources().getIdentifier(name[i], "drawable", pack);
			if (i==which)iid=context.getResources().getIdentifier(name[i]+"2", "drawable", pack);//选中的标签用第二套图标
			ImageView img=(ImageView)((Activity)context).findViewById(id);
			img.setImageResource(iid);
		}
	}
}
