package tools;

import com.my.Pop;

public class Say extends Pop {
}
