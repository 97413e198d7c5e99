package com.fw.gps.xinmai.yunyeliankong.activity;

/** A screen the others open; its title comes from the manifest's label. */
public class UserList extends BaseActivity {
}
