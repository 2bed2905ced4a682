package cn.velmetra.interfaces;

import cn.velmetra.model.GuideInfo;
import cn.velmetra.model.TrafficLightInfo;

import java.util.List;

import org.json.JSONObject;

/**
 * 导航状态监听回调接口
 */
public interface NaviStatusListener {

    /**
     * 导航状态变化时回调
     *
     * @param status 导航状态
     */
    void onNaviStatusChanged(int status);

    /**
     * 引导信息更新时回调
     *
     * @param guideInfo 引导信息
     */
    void onGuideInfoUpdate(GuideInfo guideInfo);

    /**
     * 路口红绿灯信息更新
     * @param infos 路口红绿灯列表
     */
    void onTrafficLightUpdate(List<TrafficLightInfo> infos);

    /**
     * 下行数据原始包回调
     * @param datagram 包类型标识
     * @param packet 包内容
     */
    void onOriginalPacketReceived(String datagram, JSONObject packet);
}
