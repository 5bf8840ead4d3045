/*
 * Holds a topic, whether it is selected, and its text with every lowercase parenthesized tag
 * removed, so "a(xy)" becomes "a".
 */
package com.jalvinor.qingsu;

public class Topic{
    public String content;
    public String text;
    public boolean checked;
    public Topic(String content,boolean checked){
        this.content=content;
        this.text=getText();
        this.checked=checked;
    }
    public String getText(){
        
        return content.replaceAll("(\\([a-z]+\\))", "");
    }
}
