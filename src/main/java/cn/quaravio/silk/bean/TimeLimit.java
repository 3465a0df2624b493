/*
 * Holds the label of one time-limit option; the no-argument constructor and the setter allow it to
 * be built empty and filled later.
 */
package cn.quaravio.silk.bean;

import java.io.Serializable;

/**
 * 临时密码的一个有效时限选项：label 是列表中显示并随密码保存的文字。
 */
public class TimeLimit implements Serializable {

    private String label;

    public TimeLimit() {
    }

    public TimeLimit(String label) {
        this.label = label;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }
}
