package jp.co.velnelix.CloudAV;

import java.util.ArrayList;

import jp.co.velnelix.CloudAV.CloudData.InstallInfo;

/**
 * インストールログ(InstallInfo)のリスト
 */
public class InstallInfoArray extends ArrayList<InstallInfo> {
}
