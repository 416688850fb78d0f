/*
 * Plain record of one category: numeric ids, a name, an image and a sort value kept as text.
 */
package cn.wg.app.mobile.model;

/**
 * 分类定义
 */
public class VodClass {
    public int type_id;
    public int type_pid;
    public String type_name;
    public String type_img;
    public String type_sort;
}
