package cn.com.quadarix.driver.util;

/**
 * 二值化
 */
public enum BinaryMethod {
    /**
     * The chosen constant decides what RemixParam.getThreshold reports.
     */
    wellThresold,//双峰式阈值
    ostuThresold,//ostu(大津法)二值化算法
    manualThresold//手动输入阈值
}
