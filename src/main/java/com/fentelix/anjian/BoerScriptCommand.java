package com.fentelix.anjian;

import java.util.ArrayList;
import java.util.List;

public class BoerScriptCommand {
    /**
     * Each entry is "name|type", where type is 0, 1 or 2 as described on Command.type. Every entry
     * needs a bar followed by an integer, or building the list throws.
     */
    private static String[] cmdArr={"delete|0","log|0","tap|0","tapByCd|0","tapByText|0","tapById|0","longTap|0","swipe|0",
            "inputText|0","inputTextByCd|0","inputTextByText|0","inputTextById|0",
            "delay|0","for|0","next|2","break|1","continue|1","while|0","wend|2","if|0","else|2","endIf|2",
            "setAppName|0","runApp|1","openLink|0","random|0","checkCurrentApp|1","isCurrentApp|0",
            "findById|0","findByText|0","findByCd|0","back|1","home|1","notify|1","recents|1"};
    // 系统变量
    static String[] constArr={"DISPLAY_WIDTH","DISPLAY_HEIGHT"};

    static class Command{
        String name; // 指令名称
        int type; // 指令类型 0：软件动作；1：逻辑动作；2：开关动作

        Command(String name,int type){
            this.name=name;
            this.type=type;
        }
    }
    List<Command> list=new ArrayList<Command>();

    BoerScriptCommand(){
        initCmdList();
    }

    private void initCmdList(){
        for (String cond:cmdArr){
            // A limit of -1 keeps a trailing empty field, so "x|" yields "" and parseInt fails. An
            // entry without a bar has no c[1] and throws.
            String[] c=cond.split("\\|",-1);
            list.add(new Command(c[0],Integer.parseInt(c[1])));
        }
    }
}
