/*
 * Abstract RecyclerView adapter over a list of JSONObject rows whose binding branches on
 * getItemViewType: a footer row spins or hides a loading icon according to foot_show and last, a
 * header row is left as is, and any other row goes to the subclass's convert and gets Click and
 * LongClick listeners. Subclasses still supply onCreateViewHolder and getItemCount. They must also
 * override getItemViewType, because the library default returns 0, which equals TYPE_HEAD and
 * would leave every row unbound.
 */
package com.syrerix;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.jalvinor.qingsu.R;

import java.util.ArrayList;

import org.json.JSONObject;

public abstract class BaseAdapter<T> extends RecyclerView.Adapter<BaseHolder> {

	public static final int TYPE_HEAD = 0;
	public static final int TYPE_NORMAL = 1;
	public static final int TYPE_FOOT = -1;
	/**
	 * When true while foot_show is on, the footer icon is hidden with GONE instead of spun;
	 * MyRecyclerView sets it once no further page is expected.
	 */
	public boolean last = false;
	public boolean foot_show = false;
	public ArrayList<JSONObject> array;
	public Context context;
	public int width = 0;

	public BaseAdapter(Context c) {
		context = c;
		array = new ArrayList<JSONObject>();
	}

	public BaseAdapter(Context c, ArrayList<JSONObject> e) {
		context = c;
		if (e == null) {
			array = new ArrayList<JSONObject>();
		} else
			array = e;
	}

	public abstract void convert(BaseHolder h, final int position);

	/**
	 * Rounds to the nearest pixel: 10 dp at density 2.75 gives 27.5 + 0.5 = 28.
	 */
	public int dip2px(float dipValue) {
		float scale = context.getResources().getDisplayMetrics().density;
		return (int) (dipValue * scale + 0.5f);
	}

	public void setWidth(int i) {
		width = i;
	}

	@Override
	public void onBindViewHolder(BaseHolder holder, final int position) {
		int type = getItemViewType(position);
		switch (type) {
		case TYPE_FOOT:
			// 隐藏
			ImageView icon = holder.getView(R.id.foot_icon);
			if (foot_show == false) {
				icon.clearAnimation();
				icon.setVisibility(View.INVISIBLE);
			}
			if (foot_show) {
				if (last == false) {
					icon.setVisibility(View.VISIBLE);
					// Zero means no width was set, and the MATCH_PARENT value is stored back into
					// width for later binds.
					if (width == 0)
						width = ViewGroup.LayoutParams.MATCH_PARENT;
					ViewGroup.LayoutParams lp = new RelativeLayout.LayoutParams(
							width, dip2px(60));
					// 圆圈
					Animation myRotate = AnimationUtils.loadAnimation(context,
							R.anim.round_loading);
					LinearInterpolator lin = new LinearInterpolator();// 实例化一个线性插入器
					myRotate.setInterpolator(lin); // 把插入器给旋转动画
					icon.startAnimation(myRotate);
					myRotate.startNow();

				} else {
					icon.clearAnimation();
					icon.setVisibility(View.GONE);
				}
			}
			break;
		case TYPE_HEAD:
			break;
		default:
			convert(holder, position);
			// Both listeners capture the position from bind time, so rows must be rebound whenever
			// positions shift.
			holder.itemView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(final View view) {
					Click(view, position);
				}
			});
			holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					LongClick(v, position);
					return true;
				}
			});
		}
	}

	// 点击事件，子类重写
	public void Click(View v, int position) {
	}

	// 长按事件，子类重写
	public void LongClick(View v, int position) {
	}

	public void setArray(ArrayList<JSONObject> e) {
		if (e == null) {
			array = new ArrayList<JSONObject>();
		} else
			array = e;
		notifyDataSetChanged();
	}

	public void remove(int position) {
		array.remove(position);
		this.notifyItemRemoved(position);
		// Rebinds every row from position to the end so their click listeners get their new
		// positions; with 5 rows, removing row 1 leaves 4 and rebinds positions 1 to 3.
		this.notifyItemRangeChanged(position, array.size() - position);

	}

	public void finish() {

	}

}
