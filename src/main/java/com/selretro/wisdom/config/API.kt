/*
 * Declares the Retrofit service for the app's backend, one method per endpoint path under
 * /zhihui/app. Apart from checkApkVersion, a GET with no body, and updateUserInfo, which posts a
 * User object, every method posts an ArrayMap body that the Retrofit converter serializes, and
 * returns a Flowable of the parsed result type. Config.Http builds the single implementation from
 * Config.host and exposes it as dataApi. Callers usually start from Config.Http.buildParams(),
 * which already holds memberNumber, add the fields each endpoint needs, and subscribe. Some result
 * types are shared: for example, BaseResult is returned by every like, collect, delete,
 * status-query and upload call.
 */
package com.selretro.wisdom.config

import androidx.collection.ArrayMap

import com.selretro.wisdom.empty.CardData
import com.selretro.wisdom.empty.User
import com.selretro.wisdom.empty.VipCardInfo
import com.selretro.wisdom.empty.WebDataResult
import com.selretro.wisdom.result.AdResult
import com.selretro.wisdom.result.BaseResult
import com.selretro.wisdom.result.CheckoutBannerResult
import com.selretro.wisdom.result.ClassDataResult
import com.selretro.wisdom.result.ClassDetailResult
import com.selretro.wisdom.result.ClassOrderResult
import com.selretro.wisdom.result.EvaluateResult
import com.selretro.wisdom.result.HomeDataResult
import com.selretro.wisdom.result.HomeLabelResult
import com.selretro.wisdom.result.SchoolResult
import com.selretro.wisdom.result.SearchResult
import com.selretro.wisdom.result.TeamResult
import com.selretro.wisdom.result.TestDetailResult
import com.selretro.wisdom.result.TestMenusResult
import com.selretro.wisdom.result.UserResult
import com.selretro.wisdom.result.VertuResult
import com.selretro.wisdom.ui.five.BankCardResult
import com.selretro.wisdom.ui.five.CashPrintLog
import com.selretro.wisdom.ui.five.Income
import com.selretro.wisdom.ui.five.Notice
import com.selretro.wisdom.ui.three.OriginalLabelResult
import com.selretro.wisdom.ui.three.OriginalResult
import com.selretro.wisdom.version.APKResult
import com.selretro.wisdom.wxapi.AliPayResult
import com.selretro.wisdom.wxapi.WxPayResult

import io.reactivex.Flowable

import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST

/**
 * Without this annotation Kotlin may emit wildcard generics such as ? extends in the Java
 * signatures that Retrofit reads by reflection, and Retrofit then has to resolve those body and
 * return types itself. Every path starts with a slash, so Retrofit resolves it from the root of
 * the host's address and drops any path segment in the base URL. Each call returns a Flowable and
 * sends nothing until it is subscribed to. The request is built on the subscriber's scheduler
 * unless the client sets another one.
 */
@JvmSuppressWildcards
interface API {


    /**
     * 根据名称查课程
     */
    @POST("/zhihui/app/quertSerchCourseList")
    fun quertSerchCourseList(@Body params: ArrayMap<String, Any>): Flowable<SearchResult>

    /**
     * 获取课程一级分类
     */
    @POST("/zhihui/app/getCourseTypeList")
    fun getCourseTypeList(@Body params: ArrayMap<String, Any>): Flowable<HomeLabelResult>

    /**
     * 获取课程年级分类
     */
    @POST("/zhihui/app/getGradeCourseType")
    fun getGradeCourseType(@Body params: ArrayMap<String, Any>): Flowable<HomeLabelResult>

    /**
     * 根据年级，内容，分级查课程首页
     */
    @POST("/zhihui/app/getCourseList")
    fun getCourseList(@Body params: ArrayMap<String, Any>): Flowable<HomeDataResult>

    /**
     * 根据年级，内容，分级查课程列表
     */
    @POST("/zhihui/app/getCourseListAll")
    fun getCourseListAll(@Body params: ArrayMap<String, Any>): Flowable<ClassDataResult>
    /**
     * 获取启动图片以及签到的信息
     */
    @POST("/zhihui/app/getStartImage")
    fun getStartImage(@Body params: ArrayMap<String, Any>): Flowable<AdResult>
    /**
     * 获取课程详细信息（包括课程目录，章，节）
     */
    @POST("/zhihui/app/queryCourseNewById")
    fun queryCourseNewById(@Body params: ArrayMap<String, Any>): Flowable<ClassDetailResult>
    /**
     * 点赞章节详情附带收藏
     */
    @POST("/zhihui/app/insertCourseCollection")
    fun insertCourseCollection(@Body params: ArrayMap<String, Any>): Flowable<BaseResult>
    /**
     * 点赞课程整体，生成收藏
     */
    @POST("/zhihui/app/insertCourseFabulous")
    fun insertCourseFabulous(@Body params: ArrayMap<String, Any>): Flowable<BaseResult>

    /**
     * 获取我收藏的所有分类
     */
    @POST("/zhihui/app/myCollectionType")
    fun getCollectType(@Body params: ArrayMap<String, Any>): Flowable<HomeLabelResult>

    /**
     * 获取我收藏的课程列表分页
     */
    @POST("/zhihui/app/myCollectionCourse")
    fun getCollectionCourse(@Body params: ArrayMap<String, Any>): Flowable<ClassDataResult>

    /**
     * 获取我学习的课程分页展示
     */
    @POST("/zhihui/app/getLeanCourse")
    fun getLeanCourse(@Body params: ArrayMap<String, Any>): Flowable<ClassDataResult>

    /**
     * 获取课程列表评论
     */
    @POST("/zhihui/app/quertCommentList")
    fun quertCommentList(@Body params: ArrayMap<String, Any>): Flowable<EvaluateResult>

    /**
     * 对评论点赞
     */
    @POST("/zhihui/app/insertFabulous")
    fun insertFabulous(@Body params: ArrayMap<String, Any>): Flowable<BaseResult>

    /**
     * 课程评论
     */
    @POST("/zhihui/app/insertComment")
    fun insertComment(@Body params: ArrayMap<String, Any>): Flowable<BaseResult>

    /**
     * 获取课程的门类
     */
    @POST("/zhihui/app/getLeanType")
    fun getLeanType(@Body params: ArrayMap<String, Any>): Flowable<HomeLabelResult>

    /**
     * 获取我学习分类列表
     */
    @POST("/zhihui/app/getVertuTypeList")
    fun getVertuTypeList(@Body params: ArrayMap<String, Any>): Flowable<TestMenusResult>

    /**
     * 获取轮播图列表（VIP套餐上方）
     */
    @POST("/zhihui/app/getVertuBannerList")
    fun getVertuBannerList(@Body params: ArrayMap<String, Any>): Flowable<CheckoutBannerResult>

    /**
     * 获取真题VIP视频列表
     */
    @POST("/zhihui/app/getVertuListByType")
    fun getVertuListByType(@Body params: ArrayMap<String, Any>): Flowable<VertuResult>

    /**
     * 获取商城套餐列表
     */
    @POST("/zhihui/app/getVertuPayList")
    fun getVertuPayList(@Body params: ArrayMap<String, Any>): Flowable<VertuResult>

    /**
     * 获取真题下方猜你喜欢
     */
    @POST("/zhihui/app/getVertuRecommList")
    fun getVertuRecommList(@Body params: ArrayMap<String, Any>): Flowable<VertuResult>

    /**
     * 获取真题详情
     */
    @POST("/zhihui/app/getVertuNewById")
    fun getVertuNewById(@Body params: ArrayMap<String, Any>): Flowable<TestDetailResult>

    /**
     * 收藏视频，取消收藏
     */
    @POST("/zhihui/app/insertVertuCollection")
    fun insertVertuCollection(@Body params: ArrayMap<String, Any>): Flowable<BaseResult>

    /**
     * 删除我的学习里面的视频
     */
    @POST("/zhihui/app/deleteCollection")
    fun deleteCollection(@Body params: ArrayMap<String, Any>): Flowable<BaseResult>

    /**
     * 添加课程 - 我的学习
     */
    @POST("/zhihui/app/addCourseLearn")
    fun addCourseLearn(@Body params: ArrayMap<String, Any>): Flowable<BaseResult>

    /**
     * 删除课程 - 我的学习
     **/
    @POST("/zhihui/app/deleteLean")
    fun deleteLean(@Body params: ArrayMap<String, Any>): Flowable<BaseResult>



    /**
     *  获取轮播图，元素任务等学员圈tips信息
     */
    @POST("/zhihui/app/getActiveList")
    fun getActiveList(@Body params: ArrayMap<String, Any>): Flowable<CardData.CardDataResult>

    /**
     * 加载查学院
     */
    @POST("/zhihui/app/getHpleList")
    fun getHpleList(@Body params: ArrayMap<String, Any>): Flowable<WebDataResult>

    /**
     * 根据企业编号获取校管家信息
     */
    @POST("/zhihui/app/getSchoolList")
    fun getSchoolList(@Body params: ArrayMap<String, Any>): Flowable<SchoolResult>

    /**
     * 生成VIP订单(支付宝)
     */
    @POST("/zhihui/app/insertAlipayTradePage")
    fun aliSdkPayByVip(@Body params: ArrayMap<String, Any>): Flowable<AliPayResult>

    /**
     * 查询VIP支付状态
     */
    @POST("/zhihui/app/queryOrderStatus")
    fun queryOrderStatus(@Body params: ArrayMap<String, Any>): Flowable<BaseResult>

    /**
     * 生成VIP订单(微信)
     */
    @POST("/zhihui/app/insertWxTradePagePay")
    fun wxSdkPayByVip(@Body params: ArrayMap<String, Any>): Flowable<WxPayResult>

    /**
     * 生成视频套餐订单(支付宝)
     */
    @POST("/zhihui/app/insertAlipayTradeVertu")
    fun aliSdkPayByTest(@Body params: ArrayMap<String, Any>): Flowable<AliPayResult>

    /**
     * 查询视频套餐订单支付状态
     */
    @POST("/zhihui/app/queryVertuOrderStatus")
    fun queryVertuOrderStatus(@Body params: ArrayMap<String, Any>): Flowable<BaseResult>

    /**
     * 生成视频套餐订单(微信)
     */
    @POST("/zhihui/app/insertWxTradePayVertu")
    fun wxSdkPayByTest(@Body params: ArrayMap<String, Any>): Flowable<WxPayResult>

    /**
     * 生成课程订单(支付宝)
     */
    @POST("/zhihui/app/insertAlipayTradeCourse")
    fun aliSdkPayByClass(@Body params: ArrayMap<String, Any>): Flowable<AliPayResult>

    /**
     * 获取课程订单(微信)
     */
    @POST("/zhihui/app/insertWxTradePayCourse")
    fun wxSdkPayByClass(@Body params: ArrayMap<String, Any>): Flowable<WxPayResult>

    /**
     * 加载更多课程订单
     */
    @POST("/zhihui/app/courseOrderList")
    fun courseOrderList(@Body params: ArrayMap<String, Any>): Flowable<ClassOrderResult>
    /**
     * 查询课程支付状态
     */
    @POST("/zhihui/app/queryCourseOrderStatus")
    fun queryCourseOrderStatus(@Body params: ArrayMap<String, Any>): Flowable<BaseResult>

    /**
     *检查版本更新
     */
    @GET("/zhihui/app/checkApkVersion")
    fun checkApkVersion():  Flowable<APKResult>

    /**
     * 发送短信验证码
     */
    @POST("/zhihui/app/verificationCode")
    fun verificationCode(@Body params: ArrayMap<String, Any>): Flowable<UserResult>

    /**
     * 根据短信验证码登录
     */
    @POST("/zhihui/app/memberLogin")
    fun login(@Body params: ArrayMap<String, Any>): Flowable<UserResult>

    /**
     * 根据用户编号获取用户信息
     */
    @POST("/zhihui/app/queryMemberNews")
    fun queryMemberNews(@Body params: ArrayMap<String, Any>): Flowable<UserResult>

    /**
     * 用户更新资料
     */
    @POST("/zhihui/app/updateMemberNews")
    fun updateUserInfo(@Body user: User): Flowable<BaseResult>

    /**
     * 查看会员卡
     */
    @POST("/zhihui/app/getCardNews")
    fun getCardNews(@Body params: ArrayMap<String, Any>): Flowable<VipCardInfo>

    /**
     * 意见反馈
     */
    @POST("/zhihui/app/insertfeedback")
    fun insertfeedback(@Body params: ArrayMap<String, Any>): Flowable<BaseResult>

    /**
     * 获取通知列表
     */
    @POST("/zhihui/app/getNoticeList")
    fun getNoticeList(@Body params: ArrayMap<String, Any>): Flowable<Notice.Result>

    /**
     * 获取收入列表
     */
    @POST("/zhihui/app/getShouruList")
    fun getShouruList(@Body params: ArrayMap<String, Any>): Flowable<Income.IncomeResult>

    /**
     * 获取提现打印日志
     */
    @POST("/zhihui/app/getCashPrint")
    fun getCashPrint(@Body params: ArrayMap<String, Any>): Flowable<CashPrintLog.CashPrintLogResult>


    /**
     * 保存银行卡信息
     */
    @POST("/zhihui/app/insertMemberBank")
    fun insertMemberBank(@Body params: ArrayMap<String, Any>): Flowable<BaseResult>


    /**
     * 获取开户行列表
     */
    @POST("/zhihui/app/getMemberBank")
    fun getMemberBank(@Body params: ArrayMap<String, Any>): Flowable<BankCardResult>

    /**
     * 提现
     */
    @POST("/zhihui/app/getMemberCshPoiont")
    fun getMemberCshPoiont(@Body params: ArrayMap<String, Any>): Flowable<BaseResult>

    /**
     * 创客大赛上传作品
     */
    @POST("/zhihui/app/uploadOriginal")
    fun uploadOriginal(@Body params: ArrayMap<String, Any>): Flowable<BaseResult>

    /**
     * 创客必看
     */
    @POST("/zhihui/app/insertMemberOriginal")
    fun insertMemberOriginal(@Body params: ArrayMap<String, Any>): Flowable<OriginalResult>

    /**
     * 作品点赞取消点赞
     */
    @POST("/zhihui/app/insertOriginalFabulous")
    fun insertOriginalFabulous(@Body params: ArrayMap<String, Any>): Flowable<BaseResult>

    /**
     * 上传实名认证
     */
    @POST("/zhihui/app/realNameImage")
    fun realNameImage(@Body params: ArrayMap<String, Any>): Flowable<BaseResult>

    /**
     * 获取我的团队
     */
    @POST("/zhihui/app/myMemberList")
    fun myMemberList(@Body params: ArrayMap<String, Any>): Flowable<TeamResult>

    /**
     * 获取查学院作品类别
     */
    @POST("/zhihui/app/getMemberOriginalType")
    fun getMemberOriginalType(@Body params: ArrayMap<String, Any>): Flowable<OriginalLabelResult>

    /**
     * 查询查学院作品列表
     */
    @POST("/zhihui/app/getOriginalList")
    fun getOriginalList(@Body params: ArrayMap<String, Any>): Flowable<OriginalResult>

    /**
     * 查询学院材料列表
     */
    @POST("/zhihui/app/getMaterialList")
    fun getMaterialList(@Body params: ArrayMap<String, Any>): Flowable<CardData.CardDataResult>

    /**
     * 重置密码
     */
    @POST("/zhihui/app/updatePassword")
    fun updatePassword(@Body params: ArrayMap<String, Any>): Flowable<BaseResult>

    /**
     * 注册
     */
    @POST("/zhihui/app/memberRegisterPhone")
    fun memberRegisterPhone(@Body params: ArrayMap<String, Any>): Flowable<UserResult>
}
