/*
 * Holds the static emoji table in display order and turns emoji codes in message text into display
 * names. The first static block fills emojis. The second builds map from each entry's img to its
 * name, and it runs later because static initializers run in source order. EmojiAdapter reads
 * emojis by position, while getContent rewrites bracketed d_ and e_ tokens through map.
 */
package com.ralvatia;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class EmojiUtils
{
    /**
     * List index equals grid position, so inserting or reordering entries changes which emoji each
     * cell shows and which code it inserts.
     */
    public static List<Emoji> emojis = new ArrayList<Emoji>();

    static
    {
        emojis.add(new Emoji("motou", "摸头", "e"));
        emojis.add(new Emoji("baobao", "抱抱", "e"));
        emojis.add(new Emoji("songxin", "送心", "e"));
        emojis.add(new Emoji("xianhua", "鲜花", "e"));

        emojis.add(new Emoji("hehe", "呵呵"));
        emojis.add(new Emoji("huaxin", "花心"));
        emojis.add(new Emoji("ku", "酷"));
        emojis.add(new Emoji("fendou", "奋斗", "e"));
        emojis.add(new Emoji("haixiu", "害羞"));
        emojis.add(new Emoji("jiyan", "挤眼"));
        emojis.add(new Emoji("xixi", "嘻嘻"));
        emojis.add(new Emoji("haha", "哈哈"));
        emojis.add(new Emoji("keai", "可爱"));
        emojis.add(new Emoji("taikaixin", "太开心"));
        emojis.add(new Emoji("touxiao", "偷笑"));
        emojis.add(new Emoji("yinxian", "阴险"));
        emojis.add(new Emoji("qinqin", "亲亲"));
        emojis.add(new Emoji("guzhang", "鼓掌"));
        emojis.add(new Emoji("chanzui", "馋嘴"));
        emojis.add(new Emoji("bishi", "鄙视"));
        emojis.add(new Emoji("tu", "吐"));
        emojis.add(new Emoji("bizui", "闭嘴"));
        emojis.add(new Emoji("shuijiao", "睡觉"));
        emojis.add(new Emoji("lei", "累"));
        emojis.add(new Emoji("xiaoku", "笑哭"));
        emojis.add(new Emoji("han", "汗"));
        emojis.add(new Emoji("nu", "怒"));
        emojis.add(new Emoji("shuai", "衰"));
        emojis.add(new Emoji("ding", "ding"));

        emojis.add(new Emoji("beishang", "悲伤"));
        emojis.add(new Emoji("weiqu", "委屈"));
        emojis.add(new Emoji("kelian", "可怜"));
        emojis.add(new Emoji("zhuakuang", "抓狂"));
        emojis.add(new Emoji("wabishi", "挖鼻屎"));
        emojis.add(new Emoji("youhengheng", "右哼哼"));
        emojis.add(new Emoji("zuohengheng", "左哼哼"));
        emojis.add(new Emoji("dahaqi", "打哈气"));
        emojis.add(new Emoji("chijing", "吃惊"));
        emojis.add(new Emoji("xu", "嘘"));

        emojis.add(new Emoji("love", "love", "e"));
        emojis.add(new Emoji("qingshu", "情书", "e"));
        emojis.add(new Emoji("xin", "心"));
        emojis.add(new Emoji("xinsui", "心碎"));
        emojis.add(new Emoji("travel", "旅行"));
        emojis.add(new Emoji("heng", "哼"));
        emojis.add(new Emoji("kun", "困"));
        emojis.add(new Emoji("landelini", "懒得理你"));
        emojis.add(new Emoji("numa", "怒骂"));
        emojis.add(new Emoji("qian", "钱"));
        emojis.add(new Emoji("shayan", "傻眼"));
        emojis.add(new Emoji("shiai", "示爱"));
        emojis.add(new Emoji("shiwang", "失望"));
        emojis.add(new Emoji("sikao", "思考"));
        emojis.add(new Emoji("yiwen", "疑问"));
        emojis.add(new Emoji("yun", "晕"));
        emojis.add(new Emoji("baibai", "拜拜"));

        emojis.add(new Emoji("liwu", "礼物", "e"));
        emojis.add(new Emoji("pijiu", "啤酒", "e"));
        emojis.add(new Emoji("kafei", "咖啡", "e"));
        emojis.add(new Emoji("ganbei", "干杯", "e"));
        emojis.add(new Emoji("pingguo", "苹果", "e"));
        emojis.add(new Emoji("xigua", "西瓜", "e"));
        emojis.add(new Emoji("huanggua", "黄瓜", "e"));
        emojis.add(new Emoji("aini", "爱你"));
        emojis.add(new Emoji("baoquan", "抱拳"));
        emojis.add(new Emoji("buyao", "不要"));

        emojis.add(new Emoji("good", "good"));
        emojis.add(new Emoji("ruo", "弱"));
        emojis.add(new Emoji("lai", "来"));
        emojis.add(new Emoji("ye", "耶"));
        emojis.add(new Emoji("ok", "ok"));
        emojis.add(new Emoji("woshou", "握手"));
        // This repeats the first two arguments of an earlier entry, so the grid gets two cells for
        // it, while map keeps one key for it.
        emojis.add(new Emoji("guzhang", "鼓掌", "e"));

        emojis.add(new Emoji("bixin", "比心", "e"));
        emojis.add(new Emoji("jiayou", "加油", "e"));
        emojis.add(new Emoji("geili", "给力", "e"));
        emojis.add(new Emoji("liuliuliu", "666", "e"));
        emojis.add(new Emoji("wanan", "晚安", "e"));
    }

    public static String getImg(int i)
    {
        // Positions outside 0 to size-1 throw IndexOutOfBoundsException.
        Emoji emoji = emojis.get(i);
        return emoji.img;
    }

    public static String getVersion(int i)
    {
        Emoji emoji = emojis.get(i);
        return emoji.version;
    }

    public static Map<String, String> map = new HashMap<String, String>();

    static
    {
        for (int i = 0; i < emojis.size(); i++) {
            Emoji emoji = emojis.get(i);
            // put overwrites, so when img codes repeat, map keeps the name of the last entry with
            // that code.
            map.put(emoji.img, emoji.name);
        }
    }

    public static String getName(String img)
    {
        // An unknown code gives null.
        String name = map.get(img);
        return name;
    }

    public static String getContent(String msg)
    {
        // Matches "[d_" followed by letters only, ignoring case. "[d_HeHe]" matches, but "[d_666]"
        // and "[d_a1]" do not. The map lookup is case-sensitive, though, so only lower-case codes
        // find a name.
        String parttern = "\\[d_[a-z]+\\]";
        Pattern pattern = Pattern.compile(parttern, Pattern.CASE_INSENSITIVE);
        Matcher matcher = pattern.matcher(msg);
        String newMsg = msg;

        while (matcher.find()) {
            String s = matcher.group();
            String imgcode = s.replaceAll("\\[d_", "");
            imgcode = imgcode.replaceAll("\\]", "");
            // For an unknown code this is null, and the concatenation below turns the token into
            // "[null]".
            String emotion_img = getName(imgcode);
            // replace swaps every copy of the token at once, so a later find of the same token
            // changes nothing. For example, "hi [d_xixi]" becomes "hi [" + map's name for xixi +
            // "]".
            newMsg = newMsg.replace(s, "[" + emotion_img + "]");
        }

        parttern = "\\[e_[a-z]+\\]";
        pattern = Pattern.compile(parttern, Pattern.CASE_INSENSITIVE);
        // Matching runs on the original msg while replacements go into newMsg, so text produced by
        // the first pass is never rescanned.
        matcher = pattern.matcher(msg);

        while (matcher.find()) {
            String s = matcher.group();
            String imgcode = s.replaceAll("\\[e_", "");
            imgcode = imgcode.replaceAll("\\]", "");
            String emotion_img = getName(imgcode);
            newMsg = newMsg.replace(s, "[" + emotion_img + "]");
        }
        return newMsg;
    }

}
