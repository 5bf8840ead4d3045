/*
 * Form for submitting a certificate. The user picks a type from server-supplied names, or types a
 * school name when the request's type is "school". The user also picks one photo, which goes
 * through PhotoPermission and then PhotosActivity. The returned path is previewed and uploaded at
 * once; handler_upload receives the result, and Upload2 stores the returned URL in img_url. add
 * checks for a name and img_url before posting uid, name, pic and style. Network threads write the
 * shared response field and then post to handler, which dispatches GET, ADD or -1 on the main
 * thread.
 */
package com.jalvinor.qingsu;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.my.FlowLayout;
import com.my.Load;
import com.my.MyActivity;
import com.my.MyEditText;
import com.my.MyTitle;
import com.my.Pop;
import com.my.TopicView;
import com.bramerel.PhotoPermission;
import com.bramerel.Pic;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import tools.Alert;
import tools.MyToast;
import tools.Upload;
import tools.User;
import tools.myURL;

public class CertAddActivity extends MyActivity {

    MyTitle title;
    FlowLayout flow;
    ImageView upload, img, close;
    TextView c_remark, c_choose;
    /**
     * img_url stays empty until an upload returns a URL, and add refuses to submit while it is
     * empty. style stays cyan for certificates and becomes school in the school form.
     */
    String uid, img_url = "",name="",style="cyan";
    MyEditText c_name;
    Context context;
    PhotoPermission photoPermission;
    /**
     * Local path of the picked photo; upload sends this file, and tapping img shows it full size.
     */
    String path;
    /**
     * Taken from the request value "type", defaulting to "cert" when absent.
     */
    String type;
    String sid;
    /**
     * Body of the last network reply, shared by getCertName and add; handler's cases read it after
     * their messages arrive.
     */
    String response;
    User user;
    /**
     * Message codes for handler: GET after the names list loads, ADD after submission, -1 on
     * failure.
     */
    static final int GET = 1;
    static final int ADD = 2;

    /**
     * Upload results: -2 carries an error text, -1 carries the server JSON, and values of 0 and up
     * are progress, which is not shown.
     */
    Handler handler_upload = new Handler() {
        public void handleMessage(final Message msg) {
            if (msg.what == -2) {
                Pop.close();
                Alert.show(context, "上传失败：" + msg.obj.toString());
            }
            if (msg.what == -1) {
                String json = msg.obj.toString();
                Upload2(json);
            }
            if (msg.what >= 0) {
                int progress = msg.what;
            }

        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.cert_add);
        context = this;
        user = new User(context);
        sid = user.getSID();
        uid = user.getUID2();
        title = (MyTitle) findViewById(R.id.title);
        flow=(FlowLayout)findViewById(R.id.flow);
        upload = (ImageView) findViewById(R.id.upload);
        img = (ImageView) findViewById(R.id.img);
        close = (ImageView) findViewById(R.id.close);
        c_remark = (TextView) findViewById(R.id.c_remark);
        c_name = (MyEditText) findViewById(R.id.c_name);
        c_choose = (TextView) findViewById(R.id.c_choose);


        // Loads certificate names in the background; the chips appear only after GET reaches
        // handler.
        getCertName();

        //申请运行时权限
        photoPermission = new PhotoPermission(context);
        // Photos is opened only from this listener, after the permission check grants access.
        PhotoPermission.PermitListener listener = new PhotoPermission.PermitListener() {
            @Override
            public void Permit() {
                Photos();
            }
        };
        photoPermission.setPermitListener(listener);


        //作为校园认证
        type = user.Request("type");
        if (type == null) type = "cert";
        // School mode hides the type chips and the choose label and shows a free-text name field
        // instead.
        if (type.equals("school")) {
            title.setText("学校认证");
            c_remark.setText("可以上传学生证，毕业证，学位证");
            flow.setVisibility(View.GONE);
            c_choose.setVisibility(View.GONE);
            c_name.setVisibility(View.VISIBLE);
        }


    }



    /**
     * In school mode the typed name is required; otherwise the selected chip cur supplies the
     * name. In both cases img_url must already be set by a finished upload.
     */
    public void add() {


        if(type.equals("school")){

            name=c_name.getText().toString();
            if(name.equals("")) {
                MyToast.show(context,"请输入学校名字");
                return;
            }
            style="school";

        }else{

            if(cur==null) {
                MyToast.show(context,"请选择证书类型");
                return;
            }
            name=cur.text;

        }

        if(img_url.equals("")) {
            MyToast.show(context,"请上传证书照片");
            return;
        }

        Load.show(context);

        //提交
        new Thread() {
            @Override
            public void run() {
                Map<String, String> p=new HashMap<String, String>();
                p.put("uid",uid);
                p.put("name",name);
                p.put("pic",img_url);
                p.put("style",style);

                String url = getString(R.string.server)+"file/cert.add.jsp";
                response = myURL.post(url,p);
                // Only "error" counts as failure; any other reply is shown to the user by add2.
                if (response.equals("error")) {
                    handler.sendEmptyMessage(-1);
                } else {
                    handler.sendEmptyMessage(ADD);
                }
            }
        }.start();
    }

    /**
     * Shows the server's reply text as it is, whether it reports success or a refusal.
     */
    public void add2(){
        Load.close();

        Alert.show(context,response);
    }



    /**
     * Swaps the placeholder for the preview and starts uploading at once; submitting stays blocked
     * until Upload2 stores the returned URL.
     */
    public void showImg(String path) {
        upload.setVisibility(View.GONE);
        img.setVisibility(View.VISIBLE);
        close.setVisibility(View.VISIBLE);
        Glide.with(context).load(path).into(img);
        //上传
        upload();
    }

    /**
     * Resets both path and img_url so a removed photo can no longer be submitted.
     */
    public void closeImg() {
        upload.setVisibility(View.VISIBLE);
        img.setVisibility(View.GONE);
        close.setVisibility(View.GONE);
        path = "";
        img_url = "";
    }

    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.title_button: {
                add();
                break;
            }
            case R.id.upload:{
                photoPermission.checkPermissions();
                break;
            }
            case R.id.img: {
                //展开相册
                Intent intent = new Intent(context, PhotoViewActivity.class);
                Bundle b = new Bundle();

                List<Pic> list = new ArrayList<Pic>();
                Pic p = new Pic(path);
                list.add(p);
                b.putSerializable("pics", (Serializable) list);
                intent.putExtras(b);
                context.startActivity(intent);

                break;
            }

            case R.id.close: {
                closeImg();
                break;
            }

        }
    }
    /**
     * Starts PhotosActivity with request code 9; onActivityResult reads the chosen path when the
     * result code is 9.
     */
    public void Photos(){
        Intent intent = new Intent(context, PhotosActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("act","upload");
        bundle.putString("type","cert");
        intent.putExtras(bundle);
        startActivityForResult(intent, 9);
    }


    /**
     * Posts the file at path to the image server on a background thread, with uid and type=cert in
     * the query; progress and the result come back through handler_upload.
     */
    public void upload() {
        try {
            Pop.show(context, "loading", "正在上传");
            String url = context.getString(R.string.server_img) + "yun.do/photo.jsp?uid=" + uid + "&type=cert&check_do=no";

            new Thread() {
                @Override
                public void run() {
                    Upload.upload_img(path, url, handler_upload);
                }
            }.start();
        } catch (Exception e) {
            user.Toast(e.toString());
        }
    }

    public void getCertName() {
        new Thread() {
            @Override
            public void run() {


                String url = getString(R.string.server)+"/file/cert.name.jsp?t="+System.currentTimeMillis();


                response = myURL.get(url);
                if (response.equals("error")) {
                    handler.sendEmptyMessage(-1);
                } else {
                    handler.sendEmptyMessage(GET);
                }
            }
        }.start();
    }

    /**
     * Builds one selectable chip per comma-separated name; for example, a reply of "A,B" makes two
     * chips.
     */
    public void getCertName2(){
        String names[]=response.split(",");
        for(int i=0;i<names.length;i++){
            TopicView view = new TopicView(context, "my", names[i]);
            flow.addView(view);
            view.setOnClickListener(clickListener);

        }
    }

    Handler handler=new Handler() {
        public void handleMessage(final Message msg) {
            switch (msg.what) {
                case GET: {
                    getCertName2();
                    break;
                }
                case -1: {
                    Load.close();
                    user.NetError();
                    break;
                }
                case ADD: {
                    add2();
                    break;
                }
            }
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // A result code of 9 carries the chosen photo's path in the extras; the path field is
        // updated before showImg so upload sends the new file.
        if(resultCode==9){
            String path=intent.getExtras().getString("path");
            this.path=path;
            showImg(path);
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * Reads url into img_url, then URL-decodes check as UTF-8. Any check other than "ok" is shown
     * with every "error:" removed, so "error:too large" is shown as "too large".
     */
    public void Upload2(String json) {
        Pop.close();

        String check="";
        String error = "";
        try {
            JSONObject jsonObject = new JSONObject(json);
            img_url = jsonObject.getString("url");
            check = jsonObject.getString("check");
            check = URLDecoder.decode(check, "UTF-8");
        } catch (JSONException  | UnsupportedEncodingException e) {
        }
        if (!check.equals("ok")) {
            error = check.replaceAll("error:", "");
            Alert.show(context, error);
        }

    }

    /**
     * Currently selected type chip; null until one is tapped.
     */
    public TopicView cur=null;
    /**
     * Keeps a single selection by unchecking the previous chip before checking the tapped one.
     */
    View.OnClickListener clickListener = new View.OnClickListener() {
        public void onClick(View v) {

            if(cur!=null) cur.setChecked(false);
            TopicView topicView=(TopicView)v;

            cur=topicView;
            topicView.setChecked(true);
        }
    };

    @Override
    public void onRequestPermissionsResult(final int requestCode, String[] permissions, int[] grantResults) {
        // Only request code 2 is passed on to PhotoPermission; every code still reaches the
        // superclass.
        if (requestCode == 2) {
            photoPermission.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }




}
