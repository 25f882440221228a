/*
 * Static helpers pick among an ad unit's sources and build Google Mobile Ads preload
 * configurations from the shared AdConfigManager.adInfo. Weighted choice copies the unit's
 * sources, gives each positive rate that many slots in a sequence, and indexes into that sequence.
 * isIndexBeyondRates tells a caller when an index has run past the total weight. getPreloadConfigs
 * walks the enabled units of one type, asks buildPreloadConfigs for one buffered configuration per
 * Google source, then removes repeated unit IDs. findAdListBySourceId maps a source ID back to the
 * unit that owns it.
 */
package com.welnolor.sdk;

import android.content.Context;
import android.util.Log;

import com.welnolor.sdk.dto.AdList;
import com.welnolor.sdk.dto.SourceVO;
import com.google.android.gms.ads.AdFormat;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.preload.PreloadConfiguration;

import java.util.ArrayList;
import java.util.List;

/**
 * 广告数据源工具类
 * 
 * 提供广告源调度、预加载配置构建等核心功能的抽象基类：
 * - 同级广告源筛选（按权重和索引）
 * - 预加载配置生成
 * - 广告源查找
 * 
 */
public abstract class AdSourceUtils {

    /**
     * 获取同级广告源列表
     * 
     * 获取除当前处理源外的所有广告源
     * 过滤标准：索引不同
     * 
     * @param adUnit 广告配置
     * @param sourceVO 当前处理的广告源
     * @return 同级广告源列表
     */
    protected static ArrayList getOtherSources(AdList adUnit, SourceVO sourceVO) {
        // Each match is a field-by-field copy, so changing an entry in the returned list leaves
        // adUnit's sources untouched. Every source that shares sourceVO's index is left out, not
        // just one.
        ArrayList list = new ArrayList();

        for (int i = 0; i < adUnit.getAdSource().size(); i++) {
            if (sourceVO.getIndex() != adUnit.getAdSource().get(i).getIndex()) {
                SourceVO newSource = new SourceVO();
                newSource.setId(adUnit.getAdSource().get(i).getId());
                newSource.setRate(adUnit.getAdSource().get(i).getRate());
                newSource.setSource(adUnit.getAdSource().get(i).getSource());
                newSource.setIndex(adUnit.getAdSource().get(i).getIndex());
                newSource.setShowAfterTimeOut(adUnit.getAdSource().get(i).isShowAfterTimeOut());
                list.add(newSource);
            }
        }

        return list;
    }

    /**
     * 检查索引是否超过权重总和
     * 
     * @param adUnit 广告配置
     * @param index 当前索引
     * @return 是否超过总权重
     */
    protected static boolean isIndexBeyondRates(AdList adUnit, int index) {
        // Only positive rates count toward the total. With rates 3, 0 and -1 the total is 3, so
        // indexes 3 and up return true. When no rate is positive, any index of zero or more is
        // beyond.
        int rate = 0;

        for (SourceVO sourceVO : adUnit.getAdSource()) {
            int tempRate = sourceVO.getRate();
            if (tempRate > 0) {
                rate = rate + tempRate;
            }
        }

        if (index >= rate) {
            return true;
        }
        else {
            return false;
        }
    }

    /**
     * 根据权重选择广告源
     * 
     * 基于权重和索引选择下一个广告源
     * 
     * @param adUnit 广告配置
     * @param index 当前索引
     * @param context 上下文（未使用）
     * @return 选中的广告源
     */
    protected static SourceVO pickWeightedSource(AdList adUnit, int index, Context context) {
        // ✅ 复制源数据，避免修改原始数据
        List<SourceVO> sources = new ArrayList();
        // list holds only the copies with a positive rate and is drained as the expanded sequence
        // is built, while sources keeps every copy.
        List<SourceVO> list = new ArrayList();

        for (int i = 0; i < adUnit.getAdSource().size(); i++) {
            SourceVO newSource = new SourceVO();
            newSource.setId(adUnit.getAdSource().get(i).getId());
            newSource.setRate(adUnit.getAdSource().get(i).getRate());
            newSource.setSource(adUnit.getAdSource().get(i).getSource());
            newSource.setIndex(adUnit.getAdSource().get(i).getIndex());
            newSource.setShowAfterTimeOut(adUnit.getAdSource().get(i).isShowAfterTimeOut());
            sources.add(newSource);
        }

        // ✅ 只将权重>0的源加入 list 并累计总权重
        int rateSum = 0;

        for (SourceVO sourceVO : sources) {
            int rate = sourceVO.getRate();
            if (rate > 0) {
                list.add(sourceVO);
                rateSum += rate;
            }
        }

        // 根据权重生成展开列表
        List<SourceVO> expandedList = new ArrayList<>();
        int listIndex = 0;

        // Slots are handed out round robin, one per remaining copy per pass, so the loop fills
        // exactly rateSum slots. For rates A=2 and B=1, A goes in and drops to 1. B goes in, drops
        // to 0 and is removed. A then fills the last slot, giving A, B, A.
        for (int i = 0; i < rateSum; i++) {
            if (listIndex >= list.size()) {
                listIndex = 0; // 循环选择
            }

            SourceVO sourceVO = list.get(listIndex);
            expandedList.add(sourceVO);

            // ✅ 修改我们复制的副本，不影响原始数据
            int currentRate = sourceVO.getRate();
            // Counting down the copy's rate is what ends its turns. By the end every copy in the
            // expanded list carries rate zero, including the one that is returned.
            sourceVO.setRate(currentRate - 1);

            listIndex++;

            // 当权重用完后，从 list 中移除
            if (sourceVO.getRate() == 0) {
                list.remove(sourceVO);
                // After a removal the scan restarts at the head instead of moving to the next
                // copy, and this shapes the order: rates 1, 2 and 1 for A, B and C give A, B, C,
                // B.
                listIndex = 0;
            }
        }

        // 根据索引选择
        if (index >= expandedList.size()) {
            // An index past the end falls back to the first slot rather than wrapping by
            // remainder, so with three slots, index 5 picks slot 0.
            index = 0; // 循环选择
        }

        // With no positive rate the expanded list is empty, so this check must come before the
        // get, which would otherwise throw.
        if(rateSum==0){
            return  null;
        }else {
            return expandedList.get(index);
        }
    }

    /**
     * 获取Google预加载配置列表
     * 
     * 为指定广告格式构建AdMob预加载配置
     * 
     * @param mode 1 开屏 / 2 激励 / 3 插屏
     * @return 预加载配置列表
     */
    protected static List getPreloadConfigs(int mode) {
        // Configurations from every enabled unit whose type matches mode are gathered together. A
        // mode other than 1, 2 or 3 matches nothing and yields an empty list.
        List<PreloadConfiguration> preloadConfigurations = new ArrayList<>();
        AdList adList = null;
        List<AdList> list = AdConfigManager.adInfo.getAdUnits();

        if (list == null || list.isEmpty()) {
            return preloadConfigurations;
        }

        // 根据模式选择广告列表
        for (AdList adList2 : list) {
            // Units with no type are skipped, and type names are matched exactly and
            // case-sensitively.
            if (adList2.getType() == null || adList2.getType().isEmpty()) {
                continue;
            }

            if (mode == 1 && "Splash".equals(adList2.getType())&& adList2.isEnable()) {
                adList = adList2;
                List<PreloadConfiguration> configs = buildPreloadConfigs(adList, AdFormat.APP_OPEN_AD);
                // buildPreloadConfigs returns null for a unit with no sources, so this check keeps
                // addAll from failing.
                if (configs != null) {
                    preloadConfigurations.addAll(configs);
                }
                continue;
            }else if (mode == 3 && "Interstitial".equals(adList2.getType())&& adList2.isEnable()) {
                adList = adList2;
                List<PreloadConfiguration> configs = buildPreloadConfigs(adList, AdFormat.INTERSTITIAL);
                if (configs != null) {
                    preloadConfigurations.addAll(configs);
                }
                continue;
            }else if (mode == 2 && "Reward".equals(adList2.getType())&& adList2.isEnable()) {
                adList = adList2;
                List<PreloadConfiguration> configs = buildPreloadConfigs(adList, AdFormat.REWARDED);
                if (configs != null) {
                    preloadConfigurations.addAll(configs);
                }
            }
        }

        // 去除广告单元ID重复的配置（忽略大小写和首尾空白）
        if (preloadConfigurations != null && preloadConfigurations.size() > 0) {
            // The first configuration for an ID is kept, and later ones whose ID matches after
            // lowercasing and trimming are removed. j is stepped back so that the entry sliding
            // into slot j is also checked.
            for (int i = 0; i < preloadConfigurations.size(); i++) {
                for (int j = i + 1; j < preloadConfigurations.size(); j++) {
                    String sourceId = "" + preloadConfigurations.get(i).getAdUnitId();
                    String targetId = "" + preloadConfigurations.get(j).getAdUnitId();
                    if (sourceId.toLowerCase().trim().equals(targetId.toLowerCase().trim())) {
                        preloadConfigurations.remove(j);
                        j--;
                    }
                }
            }
        }

        return preloadConfigurations;
    }

    /**
     * 构建预加载配置列表
     * 
     * 仅处理Google和GoogleCache源
     * 
     * @param adUnit 广告配置
     * @param adFormat 广告格式
     * @return 预加载配置列表
     */
    private static List<PreloadConfiguration> buildPreloadConfigs(AdList adUnit, AdFormat adFormat) {
        // Returning null here rather than an empty list is why getPreloadConfigs checks the result
        // before adding it.
        if (adUnit == null || adUnit.getAdSource() == null || adUnit.getAdSource().isEmpty()) {
            Log.e("ADP_SDK", "广告列表为空或没有广告源，无法获取预加载配置。");
            return null;
        }

        // 构建AdRequest用于自定义定位
        AdRequest adRequest = new AdRequest.Builder().addCustomTargeting("custom-target", "custom-value").build();

        // 构建预加载配置列表
        List<PreloadConfiguration> configs = new ArrayList<>();
        List<SourceVO> sourceVOS = adUnit.getAdSource();

        for (SourceVO sourceVO : sourceVOS) {
            // Sources with no name produce nothing, and neither do Google sources without an ID.
            if (sourceVO.getSource() == null || sourceVO.getSource().isEmpty()) {
                continue;
            }

            // 仅处理Google和GoogleCache源
            if ("google".equals(sourceVO.getSource()) && sourceVO.getId() != null && !sourceVO.getId().isEmpty()) {
                // 创建当前广告源的预加载配置
                PreloadConfiguration config = new PreloadConfiguration.Builder(sourceVO.getId(), adFormat).setBufferSize(1).setAdRequest(adRequest).build();
                configs.add(config);
                continue;
            }

            if ("googleCache".equals(sourceVO.getSource()) && sourceVO.getId() != null && !sourceVO.getId().isEmpty()) {
                // 创建当前广告源的预加载配置
                PreloadConfiguration config = new PreloadConfiguration.Builder(sourceVO.getId(), adFormat).setBufferSize(1).setAdRequest(adRequest).build();
                configs.add(config);
            }
        }

        return configs;
    }

    /**
     * 根据广告源ID查找AdList
     * 
     * @param sourceVOKey 广告源ID
     * @return 找到的广告配置
     */
    protected static AdList findAdListBySourceId(String sourceVOKey) {
        try {
            // Any failure inside the search, including a null entry met while looping, is
            // swallowed and reported as null, the same as not found.
            if (sourceVOKey == null || sourceVOKey.isEmpty()) {
                return null;
            }

            if (AdConfigManager.adInfo == null || AdConfigManager.adInfo.getAdUnits() == null) {
                return null;
            }

            // 遍历所有广告列表
            for (AdList adList : AdConfigManager.adInfo.getAdUnits()) {
                if (adList.getAdSource() == null || adList.getAdSource().isEmpty()) {
                    continue;
                }

                // 在当前广告列表的广告源中查找
                for (SourceVO sourceVO : adList.getAdSource()) {
                    // The first unit in configuration order that holds the ID wins. This match is
                    // exact and case-sensitive, unlike the duplicate check in getPreloadConfigs.
                    if (sourceVOKey.equals(sourceVO.getId())) { // 比较广告源ID
                        return adList;
                    }
                }
            }
        } catch (Exception e) {
        }

        return null;
    }
}
