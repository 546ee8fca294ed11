/*
 * Builds and sends each server request for the teacher client; results come back only through the
 * caller's HttpClient.HttpCallback. Most methods put the stored "uid" preference as user_id, plus
 * their own arguments, into a map. They pass that map with an action name to the nested
 * RequestWrapper, which turns it into JSON with Gson and sends it as GET, or as POST when asked,
 * using the Constants URL builders. Login and registration instead build an org.json object and
 * hash the password before sending. Some calls also read shared state (saved preferences, and the
 * Course and UserInfo singletons), so that state must be filled before saveCourse or
 * uploadUserInfo is called.
 */
package com.quavedor.haoxueyike_teacher.http;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.quavedor.haoxueyike_teacher.fragment.IdentityFragment3;
import com.quavedor.haoxueyike_teacher.http.bean.Course;
import com.quavedor.haoxueyike_teacher.http.bean.UserInfo;
import com.quavedor.haoxueyike_teacher.umeng.SnsUtil;
import com.quavedor.haoxueyike_teacher.util.CommonProtocol;
import com.quavedor.haoxueyike_teacher.util.MLog;
import com.quavedor.haoxueyike_teacher.util.Md5Util;
import com.quavedor.haoxueyike_teacher.util.PackageUtil;
import com.quavedor.haoxueyike_teacher.util.SharedPreferencesUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Formatter;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 网络接口定义
 */
public class NetApi {
	
	/**
	 * Tag for the debug logs RequestWrapper writes for each request's parameters.
	 */
	private static final String TAG = NetApi.class.getSimpleName();

	/**
	 * 请求的平台类型
	 */
	private static final int PLATFORM_ANDROID = 1;

	/**
	 * 注册来源
	 */
	private static final int REGISTER_TYPE_ANDROID = 3;

	/**
	 * 登录
	 * 
	 * @param accountName
	 * @param password
	 * @param httpCallback
	 */
	public static void normalLogin(String accountName, String password, final HttpClient.HttpCallback httpCallback) {
		// Builds the body with org.json and posts it through Constants.apiPost directly, bypassing
		// RequestWrapper; the password is only ever added as the hash from getEncryptedPassword.
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("username", accountName);
			// If a put throws, the exception is only printed and the request still goes out with
			// whatever fields were added before it.
			jsonObject.put("password", getEncryptedPassword(password));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// apiPost returns both the target URL and the body params, and they are handed to
		// HttpClient.post separately.
		Constants.PostData postData = Constants.apiPost("login", jsonObject.toString());
		HttpClient.post(postData.url, postData.params, httpCallback);
	}

	/**
	 * 密码先做SHA-1，再加盐做MD5
	 */
	private static String getEncryptedPassword(String password) {
		// If SHA-1 or UTF-8 is unavailable, the exception is only printed and sha1 keeps its
		// initial value, so the MD5 step below still runs.
		String sha1 = "";
		try {
			MessageDigest crypt = MessageDigest.getInstance("SHA-1");
			crypt.reset();
			crypt.update(password.getBytes("UTF-8"));
			// A SHA-1 digest is 20 bytes, which byteToHex turns into 40 lowercase hex characters.
			sha1 = byteToHex(crypt.digest());
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		// The salt is appended to the hex text, not to the raw digest bytes, and then the whole
		// string is hashed with MD5. Login and register both go through this one function, so the
		// two hashes agree for the same password.
		return Md5Util.md5(sha1 + "%^%!@####111");
	}

	/**
	 * Writes each byte as two lowercase hex digits. Formatter treats a byte as unsigned within its
	 * 8 bits, so -1 becomes "ff" and 10 becomes "0a", and every byte takes exactly two characters.
	 */
	private static String byteToHex(final byte[] hash) {
		Formatter formatter = new Formatter();
		for (byte b : hash) {
			formatter.format("%02x", b);
		}
		// The text is read before close, because Formatter.toString throws
		// FormatterClosedException once the formatter is closed.
		String result = formatter.toString();
		formatter.close();
		return result;
	}

	/**
	 * 注册
	 * 
	 * @param accountName
	 * @param password
	 * @param verifyCode
	 * @param httpCallback
	 */
	public static void register(String accountName, String password, String verifyCode,
								final HttpClient.HttpCallback httpCallback) {
		// Same shape as normalLogin, but the phone number goes under "mobile", along with the
		// verification code, the hashed password and reg_type 3.
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("mobile", accountName);
			jsonObject.put("verify", verifyCode);
			jsonObject.put("password", getEncryptedPassword(password));
			jsonObject.put("reg_type", REGISTER_TYPE_ANDROID);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		Constants.PostData postData = Constants.apiPost("register", jsonObject.toString());
		HttpClient.post(postData.url, postData.params, httpCallback);
	}

	/**
	 * 验证手机号码
	 * 
	 * @param mobile
	 * @param httpCallback
	 */
	public static void verifyMobile(String mobile, final HttpClient.HttpCallback httpCallback) {
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("mobile", mobile);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// Sent as GET: apiGet folds the JSON text into the request URL for the send_sms action.
		HttpClient.get(Constants.apiGet("send_sms", jsonObject.toString()), httpCallback);
	}

	/**
	 * Asks the server, with explicitly given credentials, whether the login is still valid.
	 */
	public static void verifyUser(String uid, String authToken, HttpClient.HttpCallback httpCallback) {
		Map<String, Object> params = new HashMap<>();
		params.put("user_id", uid);
		params.put("token", authToken);
		RequestWrapper.request("check_login", params, httpCallback);
	}

	public static void verifyUser(HttpClient.HttpCallback httpCallback) {
		// Both values default to "" when nothing has been stored.
		String uid = SharedPreferencesUtil.getString("uid", "");
		String authToken = SharedPreferencesUtil.getString("token", "");
		// A request is made only when both the uid and the token are non-empty. Otherwise
		// onFailure is called at once on the caller's thread, with no network use.
		if (!TextUtils.isEmpty(uid) && !TextUtils.isEmpty(authToken)) {
			verifyUser(uid, authToken, httpCallback);
		} else {
			httpCallback.onFailure(CommonProtocol.build("No student had been login."));
		}
	}

	/**
	 * 获取首页内容
	 */
	public static void getHomeInfo(final HttpClient.HttpCallback httpCallback) {
		// Like most methods below, this sends the stored uid as user_id and goes out as GET
		// through the short request overload.
		String uid = SharedPreferencesUtil.getString("uid", "");
		Map<String, Object> params = new HashMap<>();
		params.put("user_id", uid);
		RequestWrapper.request("index", params, httpCallback);
	}

	/**
	 * 上传头像
	 * 
	 * @param avatar
	 * @param httpCallback
	 */
	public static void uploadAvatar(String avatar, HttpClient.HttpCallback httpCallback) {
		Map<String, Object> params = new HashMap<>();
		params.put("user_id", SharedPreferencesUtil.getString("uid", ""));
		params.put("avatar", avatar);
		// Passes METHOD_POST explicitly, unlike the GET-default calls.
		RequestWrapper.request(RequestWrapper.METHOD_POST, "modify_user_avatar", params, httpCallback);
	}

	/**
	 * 获取订单列表
	 * 
	 * @param payStatus
	 * @param start
	 * @param offset
	 * @param httpCallback
	 */
	public static void getOrderList(String payStatus, int start, int offset, HttpClient.HttpCallback httpCallback) {
		Map<String, Object> params = new HashMap<>();
		params.put("user_id", SharedPreferencesUtil.getString("uid", ""));
		params.put("pay_status", payStatus);
		// start and offset are boxed Integers, so Gson writes them as JSON numbers, whereas fields
		// built with "" + value are sent as strings.
		params.put("start", start);
		params.put("offset", offset);
		RequestWrapper.request("get_order_list", params, httpCallback);
	}

	/**
	 * 获取课程列表
	 * 
	 * @param start
	 * @param offset
	 * @param httpCallback
	 */
	public static void getCourseList(int start, int offset, HttpClient.HttpCallback httpCallback) {
		Map<String, Object> params = new HashMap<>();
		params.put("user_id", SharedPreferencesUtil.getString("uid", ""));
		params.put("start", start);
		params.put("offset", offset);
		RequestWrapper.request("get_course_list", params, httpCallback);
	}

	/**
	 * 获取课程视频播放地址
	 * 
	 * @param courseId
	 * @param httpCallback
	 */
	public static void getCourseUrl(String courseId, HttpClient.HttpCallback httpCallback) {
		Map<String, Object> params = new HashMap<>();
		params.put("user_id", SharedPreferencesUtil.getString("uid", ""));
		params.put("course_id", courseId);
		RequestWrapper.request("get_video_play_url", params, httpCallback);
	}

	/**
	 * 分享内容
	 * 
	 * @param scene         分享场景
	 * @param snsPlatform   社交平台，可为空
	 * @param eventId
	 * @param httpCallback
	 */
	public static void getShareContent(final SnsUtil.ShareScene scene, SnsUtil.Platform snsPlatform, String eventId, HttpClient.HttpCallback httpCallback) {
		Map<String, Object> params = new HashMap<>();
		params.put("user_id", SharedPreferencesUtil.getString("uid", ""));
		// ordinal() ties the value sent to the declaration order of ShareScene, so reordering or
		// inserting constants changes what the server receives.
		params.put("scene", scene.ordinal());
		// A null platform is stored as a null value; Gson with default settings leaves null-valued
		// map entries out, so sns_platform is then absent from the JSON.
		params.put("sns_platform", snsPlatform != null ? snsPlatform.name() : null);
		params.put("event_id", eventId);
		RequestWrapper.request("share", params, httpCallback);
	}

	/**
	 * 设置-科目订阅开关
	 * 
	 * @param httpCallback
	 */
	public static void getSubjectsWithSubscribeStatus(HttpClient.HttpCallback httpCallback) {
		// Convenience overload that fills in the stored uid and delegates to the two-argument
		// form.
		getSubjectsWithSubscribeStatus(SharedPreferencesUtil.getString("uid", ""), httpCallback);
	}

	public static void getSubjectsWithSubscribeStatus(String userId, HttpClient.HttpCallback httpCallback) {
		Map<String, Object> params = new HashMap<>();
		params.put("user_id", userId);
		RequestWrapper.request("do_subscribe", params, httpCallback);
	}

	/**
	 * 订阅科目
	 * @param subscribedArray
	 * @param callback
	 */
	public static void subscribingSubjects(String subscribedArray, HttpClient.HttpCallback callback) {
		// Delegates with the stored uid; subscribedArray is passed through as an already formatted
		// string.
		subscribingSubjects(SharedPreferencesUtil.getString("uid", ""), subscribedArray, callback);
	}

	public static void subscribingSubjects(String userId, String subscribedArray, HttpClient.HttpCallback callback) {
		Map<String, Object> params = new HashMap<>();
		params.put("user_id", userId);
		params.put("subject_ids", subscribedArray);
		RequestWrapper.request("modify_subscribe", params, callback);
	}

	/**
	 * 获取课程价格选择列表
	 * @param callback
	 */
	public static void getCoursePriceList(HttpClient.HttpCallback callback) {
		Map<String, Object> params = new HashMap<>();
		params.put("user_id", SharedPreferencesUtil.getString("uid", ""));
		RequestWrapper.request("get_course_price_list", params, callback);
	}

	/**
	 * 获取知识点列表
	 * @param callback
	 */
	public static void getKnowledgeList(String subjectId, int start, int offset, HttpClient.HttpCallback callback) {
		Map<String, Object> params = new HashMap<>();
		params.put("user_id", SharedPreferencesUtil.getString("uid", ""));
		params.put("subject_id", subjectId);
		params.put("start", start);
		params.put("offset", offset);
		RequestWrapper.request("get_knowledge_point_list", params, callback);
	}

	/**
	 * 保存课程信息
	 * @param callback
	 */
	public static void saveCourse(HttpClient.HttpCallback callback) {
		Map<String, Object> params = new HashMap<>();
		params.put("user_id", SharedPreferencesUtil.getString("uid", ""));
		// Reads the shared Course singleton, so the screens that edit a course must have filled it
		// before this call.
		Course courseInfo = Course.getInstance();
		params.put("course_id", courseInfo.course_id);
		params.put("subject_id", courseInfo.subject_id);
		params.put("knowledge_id", courseInfo.knowledge_id);
		params.put("name", courseInfo.name);
		// The price is turned into its string form by concatenation before sending.
		params.put("price", "" + courseInfo.price);
		params.put("tags", courseInfo.tags);
		params.put("description", courseInfo.description);
		RequestWrapper.request(RequestWrapper.METHOD_POST, "save_course", params, callback);
	}
	/**
	 * Fetches suggested tags for the stored user as a plain GET.
	 */
	public static void getSuggestTags(HttpClient.HttpCallback callback) {
		Map<String, Object> params = new HashMap<>();
		params.put("user_id", SharedPreferencesUtil.getString("uid", ""));
		RequestWrapper.request("get_suggest_tag", params, callback);
	}

	/**
	 * 获取地区城市选择列表
	 * @param callback
	 */
	public static void getLocationList(HttpClient.HttpCallback callback) {
		Map<String, Object> params = new HashMap<>();
		params.put("user_id", SharedPreferencesUtil.getString("uid", ""));
		RequestWrapper.request("get_location_list", params, callback);
	}

	/**
	 * 获取粉丝列表
	 * @param start
	 * @param offset
	 * @param callback
	 */
	public static void getFansList(int start, int offset, HttpClient.HttpCallback callback) {
		Map<String, Object> params = new HashMap<>();
		params.put("user_id", SharedPreferencesUtil.getString("uid", ""));
		params.put("start", start);
		params.put("offset", offset);
		RequestWrapper.request("get_fans_list", params, callback);
	}

	/**
	 * 删除粉丝
	 * @param fansId
	 * @param callback
	 */
	public static void deleteFans(String fansId, HttpClient.HttpCallback callback) {
		Map<String, Object> params = new HashMap<>();
		params.put("fans_id", fansId);
		params.put("user_id", SharedPreferencesUtil.getString("uid", ""));
		RequestWrapper.request("do_delete_fans", params, callback);
	}

	/**
	 * 上传各认证图片
	 * @param url
	 * @param type
	 * @param callback
	 */
	public static void uploadImageUrl(String url, final IdentityFragment3.Type type, HttpClient.HttpCallback callback) {
		Map<String, Object> params = new HashMap<>();
		params.put("user_id", SharedPreferencesUtil.getString("uid", ""));
		params.put("image_url", url);
		// As in getShareContent, the ordinal makes the wire value depend on the declaration order
		// of IdentityFragment3.Type.
		params.put("type", type.ordinal());
		RequestWrapper.request(RequestWrapper.METHOD_POST, "modify_teacher_certification", params, callback);
	}

	/**
	 * 获取资源上传凭证
	 */
	public static void getResourceUploadToken(HttpClient.HttpCallback httpCallback) {
		Map<String, Object> params = new HashMap<>();
		params.put("user_id", SharedPreferencesUtil.getString("uid", ""));
		RequestWrapper.request("get_resource_upload_token", params, httpCallback);
	}

	/**
	 * 更新老师信息
	 */
	public static void uploadUserInfo(HttpClient.HttpCallback httpCallback) {
		Map<String, Object> params = new HashMap<>();
		params.put("user_id", SharedPreferencesUtil.getString("uid", ""));
		// Reads the shared UserInfo singleton, which must already hold the edited profile fields.
		UserInfo userInfo = UserInfo.getInstance();

		params.put("nickname", userInfo.nickname);
		params.put("introduce", userInfo.introduce);
		// A sex of 0 is sent as 1, and any other value goes unchanged: 0 becomes "1" and 2 stays
		// "2", both sent as strings.
		int sex = userInfo.sex == 0 ? 1 : userInfo.sex;
		params.put("sex", "" + sex);
		// The server's "location" field is filled from the codes field.
		params.put("location", userInfo.codes);
		// Seniority is also sent as a string; for example 5 becomes "5".
		params.put("seniority", "" + userInfo.seniority);
		RequestWrapper.request(RequestWrapper.METHOD_POST, "update_user_info", params, httpCallback);
	}

	/**
	 * 获取学生提问列表
	 * @param start
	 * @param offset
	 */
	public static void getStudentAskingList(String status, int start, int offset, HttpClient.HttpCallback httpCallback) {
		Map<String, Object> params = new HashMap<>();
		params.put("user_id", SharedPreferencesUtil.getString("uid", ""));
		params.put("start", start);
		params.put("offset", offset);
		params.put("status", status);
		RequestWrapper.request("get_asking_list", params, httpCallback);
	}

	/**
	 * 提交老师回复
	 * @param duration
	 * @param id
	 * @param courseId
	 * @param picture
	 * @param audio
	 * @param text
	 * @param httpCallback
	 */
	public static void submitTeacherReply(int duration, String id, String courseId, String picture, String audio, String text, HttpClient.HttpCallback httpCallback) {
		// Sent through the GET-default overload. Any of picture, audio or text that is null is
		// dropped from the JSON by Gson, while duration goes as a number.
		Map<String, Object> params = new HashMap<>();
		params.put("user_id", SharedPreferencesUtil.getString("uid", ""));
		params.put("id", id);
		params.put("course_id", courseId);
		params.put("picture", picture);
		params.put("audio", audio);
		params.put("text", text);
		params.put("duration", duration);
		RequestWrapper.request("answer_asking", params, httpCallback);
	}
	/**
	 * Pages through the replies for one asking id, using the same start and offset pair as the
	 * other list calls.
	 */
	public static void getReplyList(String askingId, int start, int offset, HttpClient.HttpCallback httpCallback) {
		Map<String, Object> params = new HashMap<>();
		params.put("user_id", SharedPreferencesUtil.getString("uid", ""));
		params.put("start", start);
		params.put("offset", offset);
		params.put("asking_id", askingId);
		RequestWrapper.request("get_reply_list", params, httpCallback);
	}
	/**
	 * Fetches the profile for the stored uid.
	 */
	public static void getUserInfo(HttpClient.HttpCallback httpCallback) {
		Map<String, Object> params = new HashMap<>();
		params.put("user_id", SharedPreferencesUtil.getString("uid", ""));
		RequestWrapper.request("get_user_info", params, httpCallback);
	}

	/**
	 * 获取答疑广场列表
	 */
	public static void getAskingPlazaList(int start, int offset, HttpClient.HttpCallback httpCallback) {
		Map<String, Object> params = new HashMap<>();
		params.put("user_id", SharedPreferencesUtil.getString("uid", ""));
		params.put("start", start);
		params.put("offset", offset);
		RequestWrapper.request("get_asking_plaza_list", params, httpCallback);
	}

	/**
	 * 获取课程评论列表
	 */
	public static void getCourseCommentList(String courseId, int start, int offset, HttpClient.HttpCallback httpCallback) {
		// This call sends no user_id, only the course id and the paging values.
		Map<String, Object> params = new HashMap<>();
		params.put("course_id", courseId);
		params.put("start", start);
		params.put("offset", offset);
		RequestWrapper.request("get_comment_list", params, httpCallback);
	}

	/**
	 * 获取课程详情
	 * @param courseId
	 * @param callback
     */
	public static void getCourseDetail(String courseId, HttpClient.HttpCallback callback) {
		Map<String, Object> params = new HashMap<>();
		params.put("user_id", SharedPreferencesUtil.getString("uid", ""));
		params.put("course_id", courseId);
		RequestWrapper.request("get_course_info", params, callback);
	}

	/**
	 * Sends the installed app's version name and code, with platform 1, under get_upgrade_info.
	 */
	public static void getUpdateInfo(HttpClient.HttpCallback callback) {
		Map<String, Object> params = new HashMap<>();
		params.put("user_id", SharedPreferencesUtil.getString("uid", ""));
		params.put("version_name", PackageUtil.getVersionName());
		params.put("version_code", PackageUtil.getVersionCode());
		params.put("platform", PLATFORM_ANDROID);
		RequestWrapper.request("get_upgrade_info", params, callback);
	}

	/**
	 * 发送意见给服务端
	 * @param content
	 * @param callback
     */
	public static void postAdvise(String content, HttpClient.HttpCallback callback) {
		Map<String, Object> params = new HashMap<>();
		params.put("user_id", SharedPreferencesUtil.getString("uid", ""));
		params.put("content", content);
		RequestWrapper.request("do_advise", params, callback);
	}
	public static void getWithdrawInfo(HttpClient.HttpCallback callback) {
		Map<String, Object> params = new HashMap<>();
		params.put("user_id", SharedPreferencesUtil.getString("uid", ""));
		RequestWrapper.request("get_account_info", params, callback);
	}

	/**
	 * 获取消息列表
	 */
	public static void getMessageList(int start, int offset, HttpClient.HttpCallback httpCallback) {
		Map<String, Object> params = new HashMap<>();
		params.put("user_id", SharedPreferencesUtil.getString("uid", ""));
		params.put("start", start);
		params.put("offset", offset);
		RequestWrapper.request("get_new_message_list", params, httpCallback);
	}

	/**
	 * 提交极光推送id
	 * @param httpCallback
     */
	public static void postJPushid(HttpClient.HttpCallback httpCallback) {
		Map<String, Object> params = new HashMap<>();
		params.put("user_id", SharedPreferencesUtil.getString("uid", ""));
		// The push registration id is read from the "jpush_register_id" preference and defaults to
		// "".
		params.put("reg_id", SharedPreferencesUtil.getString("jpush_register_id", ""));
		RequestWrapper.request("register_jpush_user_info", params, httpCallback);
	}

	/**
	 * 登出
	 * @param httpCallback
     */
	public static void logout(HttpClient.HttpCallback httpCallback) {
		Map<String, Object> params = new HashMap<>();
		params.put("user_id", SharedPreferencesUtil.getString("uid", ""));
		// Sends the stored push registration id next to user_id, the same pair postJPushid sends.
		params.put("reg_id", SharedPreferencesUtil.getString("jpush_register_id", ""));
		RequestWrapper.request("logout", params, httpCallback);
	}

	/**
	 * 获取提问的详情
	 */
	public static void getAskingDetail(String askingId, HttpClient.HttpCallback httpCallback) {
		Map<String, Object> params = new HashMap<>();
		params.put("user_id", SharedPreferencesUtil.getString("uid", ""));
		params.put("asking_id", askingId);
		RequestWrapper.request("get_asking_detail", params, httpCallback);
	}

	/**
	 * 获取消息的总数
	 */
	public static void getMeassageCount(String status, HttpClient.HttpCallback httpCallback) {
		Map<String, Object> params = new HashMap<>();
		params.put("user_id", SharedPreferencesUtil.getString("uid", ""));
		params.put("status", status);
		RequestWrapper.request("get_messages_count", params, httpCallback);
	}

	/**
	 * 确认收到消息(将未读改为已读)
	 */
	public static void confirmNotification(String messageId, HttpClient.HttpCallback httpCallback) {
		Map<String, Object> params = new HashMap<>();
		params.put("user_id", SharedPreferencesUtil.getString("uid", ""));
		params.put("message_id", messageId);
		RequestWrapper.request("do_message_status", params, httpCallback);
	}

	/**
	 * 验证环信账号
	 */
	public static void verifyEasymobAccount(HttpClient.HttpCallback httpCallback) {
		Map<String, Object> params = new HashMap<>();
		params.put("user_id", SharedPreferencesUtil.getString("uid", ""));
		RequestWrapper.request("verify_easymob_account", params, httpCallback);
	}

	/**
	 * 获取环信信息
	 * @param easymobId
	 * @param httpCallback
     */
	public static void getEasymobUser(String easymobId, HttpClient.HttpCallback httpCallback) {
		Map<String, Object> params = new HashMap<>();
		// Looks up the user by the given username alone, with no user_id.
		params.put("username", easymobId);
		RequestWrapper.request("get_hx_user", params, httpCallback);
	}

	/**
	 * 获取最后一条消息
	 * @param httpCallback
     */
	public static void getLastMessage(HttpClient.HttpCallback httpCallback) {
		Map<String, Object> params = new HashMap<>();
		params.put("user_id", SharedPreferencesUtil.getString("uid", ""));
		RequestWrapper.request("get_last_message", params, httpCallback);
	}

	/**
	 * 发布时间轴
	 * @param content
	 * @param pictureUrls
	 * @param httpCallback
     */
	public static void updateTimeline(String content, List<String> pictureUrls, HttpClient.HttpCallback httpCallback) {
		Map<String, Object> params = new HashMap<>();
		params.put("user_id", SharedPreferencesUtil.getString("uid", ""));
		params.put("content", content);
		// Gson serializes the List as a JSON array of URL strings, and the request is sent as
		// POST.
		params.put("picture", pictureUrls);
		RequestWrapper.request(RequestWrapper.METHOD_POST, "create_tweet", params, httpCallback);
	}

	/**
	 * 删除时间轴
	 * @param timelineId
	 * @param httpCallback
     */
	public static void deleteTimeline(String timelineId, HttpClient.HttpCallback httpCallback) {
		Map<String, Object> params = new HashMap<>();
		params.put("user_id", SharedPreferencesUtil.getString("uid", ""));
		params.put("tweet_id", timelineId);
		RequestWrapper.request("delete_tweet", params, httpCallback);
	}

	/**
	 * 获取时间轴列表
	 * @param start
	 * @param offset
	 * @param httpCallback
     */
	public static void getTimelineList(int start, int offset, HttpClient.HttpCallback httpCallback) {
		Map<String, Object> params = new HashMap<>();
		params.put("user_id", SharedPreferencesUtil.getString("uid", ""));
		params.put("start", start);
		params.put("offset", offset);
		RequestWrapper.request("get_teacher_tweet_list", params, httpCallback);
	}

	/**
	 * 对时间轴点赞
	 * @param timelineId
	 * @param isLike
	 * @param httpCallback
     */
	public static void timelineLike(String timelineId, int isLike, HttpClient.HttpCallback httpCallback) {
		Map<String, Object> params = new HashMap<>();
		params.put("user_id", SharedPreferencesUtil.getString("uid", ""));
		params.put("tweet_id", timelineId);
		// isLike is passed through as an int without any check.
		params.put("is_like", isLike);
		RequestWrapper.request("do_support", params, httpCallback);
	}

	/**
	 * 评论时间轴
	 * @param timelineId
	 * @param content
	 * @param httpCallback
     */
	public static void postTimelineComment(String timelineId, String content, HttpClient.HttpCallback httpCallback) {
		Map<String, Object> params = new HashMap<>();
		params.put("user_id", SharedPreferencesUtil.getString("uid", ""));
		params.put("tweet_id", timelineId);
		params.put("content", content);
		RequestWrapper.request("do_tweet_comment", params, httpCallback);
	}

	/**
	 * 回复评论
	 * @param senderId
	 * @param receiverId
	 * @param timelineId
	 * @param content
	 * @param httpCallback
     */
	public static void postTimelineReplyComment(String senderId, String receiverId, String timelineId, String content, HttpClient.HttpCallback httpCallback) {
		Map<String, Object> params = new HashMap<>();
		params.put("user_id", SharedPreferencesUtil.getString("uid", ""));
		params.put("tweet_id", timelineId);
		params.put("content", content);
		// Both user_id and sender_id come from the stored uid, while receiver_id takes the
		// senderId argument.
		params.put("sender_id", SharedPreferencesUtil.getString("uid", ""));
		params.put("receiver_id", senderId);
		RequestWrapper.request("do_comment_reply", params, httpCallback);
	}

	/**
	 * 获取时间轴详情
	 * @param timelineId
	 * @param httpCallback
     */
	public static void timelineDetail(String timelineId, HttpClient.HttpCallback httpCallback) {
		Map<String, Object> params = new HashMap<>();
		params.put("user_id", SharedPreferencesUtil.getString("uid", ""));
		params.put("tweet_id", timelineId);
		RequestWrapper.request("get_tweet_detail", params, httpCallback);
	}

	/**
	 * 获取时间轴评论列表
	 * @param timelineId
	 * @param httpCallback
     */
	public static void getTimelineComments(String timelineId, HttpClient.HttpCallback httpCallback) {
		Map<String, Object> params = new HashMap<>();
		params.put("user_id", SharedPreferencesUtil.getString("uid", ""));
		params.put("tweet_id", timelineId);
		RequestWrapper.request("get_tweet_comment_list", params, httpCallback);
	}

	/**
	 * 删除时间轴中的评论
	 * @param timelineId
	 * @param commentId
	 * @param httpCallback
	 */
	public static void deleteTimelineComment(String timelineId, String commentId, HttpClient.HttpCallback httpCallback) {
		Map<String, Object> params = new HashMap<>();
		params.put("user_id", SharedPreferencesUtil.getString("uid", ""));
		params.put("tweet_id", timelineId);
		// The request carries both the tweet id and the comment id alongside user_id.
		params.put("comment_id", commentId);
		RequestWrapper.request("delete_tweet_comment", params, httpCallback);
	}

	/**
	 * 获取收入列表
	 * @param start
	 * @param offset
	 * @param httpCallback
	 */
	public static void getIncomeList(int start, int offset, HttpClient.HttpCallback httpCallback) {
		Map<String, Object> params = new HashMap<>();
		params.put("user_id", SharedPreferencesUtil.getString("uid", ""));
		params.put("start", start);
		params.put("offset", offset);
		RequestWrapper.request("get_teacher_income_list", params, httpCallback);
	}

	/**
	 * 获取银行列表
	 * @param httpCallback
	 */
	public static void getBankList(HttpClient.HttpCallback httpCallback) {
		Map<String, Object> params = new HashMap<>();
		params.put("user_id", SharedPreferencesUtil.getString("uid", ""));
		RequestWrapper.request("get_bank_list", params, httpCallback);
	}

	/**
	 * 绑定银行卡
	 * @param bankId
	 * @param bankNumber
	 * @param truthName
	 * @param IDNumber
	 * @param httpCallback
	 */
	public static void bindBankCard(String bankId, String bankNumber, String truthName, String IDNumber, HttpClient.HttpCallback httpCallback) {
		Map<String, Object> params = new HashMap<>();
		params.put("user_id", SharedPreferencesUtil.getString("uid", ""));
		params.put("bank_id", bankId);
		params.put("bank_no", bankNumber);
		params.put("truename", truthName);
		params.put("identification", IDNumber);
		// The bank card and identity details go as POST.
		RequestWrapper.request(RequestWrapper.METHOD_POST, "do_binding_bank_card", params, httpCallback);
	}

	/**
	 * 获取选中银行卡信息
	 * @param httpCallback
	 */
	public static void getSelectedBankCardInfo(HttpClient.HttpCallback httpCallback) {
		Map<String, Object> params = new HashMap<>();
		params.put("user_id", SharedPreferencesUtil.getString("uid", ""));
		RequestWrapper.request("get_bank_card_info", params, httpCallback);
	}

	/**
	 * 获取绑定的银行卡
	 * @param httpCallback
	 */
	public static void getOwnBankCard(HttpClient.HttpCallback httpCallback) {
		Map<String, Object> params = new HashMap<>();
		params.put("user_id", SharedPreferencesUtil.getString("uid", ""));
		RequestWrapper.request("get_binding_bank_info", params, httpCallback);
	}

	/**
	 * 解绑银行卡
	 * @param httpCallback
	 */
	public static void unbindBankCard(HttpClient.HttpCallback httpCallback) {
		Map<String, Object> params = new HashMap<>();
		params.put("user_id", SharedPreferencesUtil.getString("uid", ""));
		RequestWrapper.request("delete_bank_card", params, httpCallback);
	}
	/**
	 * 提交提现申请
	 * @param amount
	 * @param httpCallback
	 */
	public static void getWithdrawalOrder(String amount, HttpClient.HttpCallback httpCallback) {
		Map<String, Object> params = new HashMap<>();
		params.put("user_id", SharedPreferencesUtil.getString("uid", ""));
		// The amount is sent under "money" exactly as the caller formatted it.
		params.put("money", amount);
		RequestWrapper.request("do_withdraw", params, httpCallback);
	}
	/**
	 * 规范化请求步骤
	 */
	private static class RequestWrapper {

		/**
		 * Selector values compared in request(int, ...); only equality with METHOD_GET matters
		 * there.
		 */
		static int METHOD_GET = 1;

		static int METHOD_POST = 2;

		/**
		 * 自定义请求方式的请求
		 *
		 * @param method
		 * @param action
		 * @param params
		 * @param httpCallback
		 */
		static void request(int method, String action, Map<String, Object> params, HttpClient.HttpCallback httpCallback) {
			// A null map is replaced with a one-entry placeholder map so that Gson always has a
			// map to serialize.
			if (params == null) {
				params = new HashMap<>();
				params.put("", "");
			}

			// A new Gson instance is created for each call, and no serializer state is shared
			// between requests.
			Gson gson = new Gson();
			String json = gson.toJson(params);
			// Only the key names are logged, not the values.
			MLog.d(TAG, "Params of " + action + ": " + params.keySet());
			// Any method value other than METHOD_GET takes the POST branch, not just METHOD_POST.
			if (METHOD_GET == method) {
				HttpClient.get(Constants.apiGet(action, json), httpCallback);
			} else {
				Constants.PostData postData = Constants.apiPost(action, json);
				HttpClient.post(postData.url, postData.params, httpCallback);
			}
		}
		/**
		 * Builds the same JSON body as request, then adds the file to postData.params under
		 * fileKey with the given content type. If the file cannot be opened, the exception is
		 * printed and the post is still sent without the file part.
		 */
		static void uploadFile(String action, Map<String, Object> params, String fileKey, String fileType, File file, HttpClient.HttpCallback httpCallback) {
			if (params == null) {
				params = new HashMap<>();
				params.put("", "");
			}

			Gson gson = new Gson();
			String json = gson.toJson(params);
			// Unlike request, this logs the full JSON text, including values.
			MLog.d(TAG, "Params to JSON: " + json);
			Constants.PostData postData = Constants.apiPost(action, json);
			try {
				postData.params.put(fileKey, file, fileType);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
			HttpClient.post(postData.url, postData.params, httpCallback);
		}

		/**
		 * GET请求
		 *
		 * @param action
		 * @param params
		 * @param httpCallback
		 */
		static void request(String action, Map<String, Object> params, HttpClient.HttpCallback httpCallback) {
			// GET-default shortcut used by most NetApi methods.
			request(METHOD_GET, action, params, httpCallback);
		}
	}
}
