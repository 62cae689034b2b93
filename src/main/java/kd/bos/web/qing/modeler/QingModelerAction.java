/*
 * Web entry points for the modeler app, each answering a request by redirecting the browser to one
 * static HTML page. A typical page method checks the license, then general modeler permission,
 * then asks the remote QingModelerService through QingMServiceDispatcher whether the user may open
 * the given model set or model and whether it is preset. It then builds an ISafetyURL with a
 * localized title, copies selected request parameters onto it and redirects. Any exception in a
 * page method goes to handlerException, so a failed check never reaches the redirect. uploadFile
 * follows the same permission gate but answers errors as JSON instead.
 */
package kd.bos.web.qing.modeler;

import com.kingdee.bos.qing.common.context.QingContext;
import com.kingdee.bos.qing.common.exception.QingModelerNoPermissionException;
import com.kingdee.bos.qing.common.framework.web.AbstractQingAction.ISafetyURL;
import com.kingdee.bos.qing.response.ResponseErrorWrap;
import com.kingdee.bos.qing.util.JsonUtil;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import kd.bos.mservice.qingshared.common.context.QingIntegratedContext;
import kd.bos.web.qing.QingSharedAction;
import kd.bos.web.qing.exception.FileUploadFailException;
import kd.bos.web.qing.i18n.Messages;
import kd.bos.web.qing.i18n.Messages.ProjectName;
import kd.bos.web.qing.impl.QingMServiceDispatcher;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileUploadException;

/**
 * Request handler whose getAppID is APP_ID, the same id used when dispatching to the modeler
 * service and when passing uploads to protectedUpload.
 */
public class QingModelerAction extends QingSharedAction{

	private static final String APP_ID = "qing_modeler";
    /**
     * The caller sends its own client id as currentPageClientId, and the model set main page
     * passes it on to the new page under the name fromPageClientId.
     */
    private static final String FROM_PAGE_CLIENT_ID = "fromPageClientId";
    private static final String CURRENT_PAGE_CLIENT_ID = "currentPageClientId";

    /**
     * Keys for Messages.getMLS; each is paired at the call site with a default Chinese title used
     * as the page title.
     */
    private static final String HOMEPAGE_ID = "homePage";
    private static final String QING_MODELSET_MAIN_PAGE_ID = "modelSetMainPage";
    private static final String DESIGNER_ID = "designer";
    private static final String RELATION_DESIGNER_ID = "relationDesigner";
    private static final String METRIC_DESIGNER_ID = "metricDesigner";
    private static final String QING_MODELSET_ROLE_ID = "modelSetRoleManage";
    private static final String SOURCE_MANAGE_PAGE_ID = "sourceManagePage";
    private static final String QING_MODELSET_DATA_AUTH_ID = "qingModelSetDataAuth";
    private static final String DEPLOY_MANAGE_ID = "deployManage";
    private static final String METRIC_LIBRARY_ID = "metricLibrary";
    private static final String METRIC_SYSTEM_MANAGE_ID = "metricSystemManage";
    private static final String QING_MODELER_METRIC_CARD_CONFIG = "qingModelerMetricCardConfig";
    private static final String METRIC_ANALYSIS_DESIGNER_ID = "metricAnalysisDesigner";
    private static final String METRIC_ANALYSIS_CARD_EXHIBITION_ID = "metricAnalysisCardExhibition";
    private static final String GRID_CONTAINER_PAGE_ID = "gridContainerPageId";
    private static final String GRID_CONTAINER_CARD_ID = "gridContainerCardId";
    private static final String CARD_ID = "cardId";
    private static final String BIZ_TAG = "bizTag";
    /**
     * HTML page names handed to createSafetyURL as the redirect target.
     */
    private static final String HOMEPAGE_HTML = "qdm-modelset-manage.html";
    private static final String DESIGNER_ENTRANCE_HTML = "qing-model-designer.html";
    private static final String RELATION_DESIGNER_ENTRANCE_HTML = "qing-relation-designer.html";
    private static final String METRIC_DESIGNER_ENTRANCE_HTML = "qing-metric-designer.html";
    private static final String DEPLOY_DESIGNER_ENTRANCE_HTML = "qing-deploy-model-designer.html";
    private static final String DEPLOY_METRIC_DESIGNER_ENTRANCE_HTML = "qing-deploy-metric-designer.html";
    private static final String MODELSET_ROLE_MANAGE = "qdm-modelset-role.html";
    private static final String MODELSET_MAIN_PAGE = "qdm-modelset-main-page.html";
    private static final String MODELSET_SOURCE_MANAGE_PAGE = "qing-model-source-manage.html";
    private static final String MODELSET_DATA_AUTH_PAGE = "qdm-modelset-auth.html";
    private static final String DEPLOY_MANAGE = "qdm-deploy-manage.html";
    private static final String METRIC_LIBRARY_MAINPAGE_HTML = "qing-metric-system-mainpage.html";
    private static final String METRIC_SYSTEM_MANAGE_HTML = "qing-metric-system-manage.html";
    private static final String METRIC_SELECT_HTML = "qing-metric-card-config.html";
    private static final String METRIC_SELECT_F7_HTML = "qing-metric-select-f7.html";
    private static final String METRIC_ANALYSIS_DESIGNER_HTML = "qing-metric-analysis-designer.html";
    private static final String METRIC_ANALYSIS_CARD_EXHIBITION_HTML = "qing-metric-analysis-exhibition.html";
    /**
     * Request parameter names; most are read from the request and appended to the redirect URL
     * under the same name.
     */
    private static final String MODELSET_ID = "modelSetId";
    private static final String MODELSET_NAME = "modelSetName";
    private static final String IS_PRESET = "isPreset";
    private static final String MODEL_ID = "modelId";
    private static final String MODEL_NAME = "modelName";
    private static final String MODEL_DEPLOY_ID = "modelDeployId";
    private static final String MODEL_TYPE = "modelType";
    private static final String METRIC_LIB_ITEM_ID = "metricLibId";
    private static final String METRIC_SYSTEM_ID = "systemId";
    private static final String METRIC_SYSTEM_NAME = "systemName";
    private static final String NAME = "name";

	@Override
	protected String getAppID() {
		return APP_ID;
	}
	
	/**
	 * Order matters: the license check comes first, then the permission check; when the permission
	 * check returns false the method returns without redirecting.
	 */
	public void doHomepage(HttpServletRequest req, HttpServletResponse resp){
		try {
			checkQingModelerLicense();
			boolean hasPermission = checkQingModelerPermission(req,resp);
			if(!hasPermission){
				return;
			}
			String title = Messages.getMLS(HOMEPAGE_ID,"轻建模首页",ProjectName.QING_MODELER_WEBACTIONS);
			ISafetyURL safetyURL = createSafetyURL(req, title, HOMEPAGE_HTML);
			safetyURL.sendRedirect(resp);
		} catch (Exception e) {
			handlerException(req, resp, e);
		}
	}

	/**
	 * The model-set check runs with isModelSetMainPage false, so a denial throws the shared
	 * NOPERMISSIONEXCEPTION. The isPreset it returns is always "true" or "false" and is forwarded
	 * with the four request parameters.
	 */
	public void doDesignerEntrance(HttpServletRequest req, HttpServletResponse resp){
		try {
			checkQingModelerLicense();
			boolean hasPermission = checkQingModelerPermission(req,resp);
			if(!hasPermission){
				return;
			}
			// Throws when the service reports an error or denies access, which skips everything
			// below and lands in handlerException.
			String isPreset = getModelSetPermissionAndIsPreset(req, resp, false);
			String title = Messages.getMLS(DESIGNER_ID,"轻建模设计器",ProjectName.QING_MODELER_WEBACTIONS);
			ISafetyURL safetyURL = createSafetyURL(req, title, DESIGNER_ENTRANCE_HTML);
			String modelSetId = req.getParameter(MODELSET_ID);
			String modelId = req.getParameter(MODEL_ID);
			String modelName = req.getParameter(MODEL_NAME);
			String modelSetName = req.getParameter(MODELSET_NAME);
			safetyURL.appendParamToUrl(MODELSET_ID, modelSetId);
			safetyURL.appendParamToUrl(MODEL_ID, modelId);
			safetyURL.appendParamToUrl(MODEL_NAME, modelName);
			safetyURL.appendParamToUrl(MODELSET_NAME, modelSetName);
			safetyURL.appendParamToUrl(IS_PRESET, isPreset);
			safetyURL.sendRedirect(resp);
		} catch (Exception e) {
			handlerException(req, resp, e);
		}
	}
	
	/**
	 * Performs no checkQingModelerPermission call; access rests on the license check and the
	 * model-set check. The model-set check's return value is discarded because only its exception
	 * matters here.
	 */
	public void doRelationDesignerEntrance(HttpServletRequest req, HttpServletResponse resp){
		try {
			checkQingModelerLicense();
			getModelSetPermissionAndPreset(req, resp);
			String title = Messages.getMLS(RELATION_DESIGNER_ID,"关系模型设计器",ProjectName.QING_MODELER_WEBACTIONS);
			ISafetyURL safetyURL = createSafetyURL(req, title, RELATION_DESIGNER_ENTRANCE_HTML);
			String modelSetId = req.getParameter(MODELSET_ID);
			String modelId = req.getParameter(MODEL_ID);
			safetyURL.appendParamToUrl(MODELSET_ID, modelSetId);
			safetyURL.appendParamToUrl(MODEL_ID, modelId);
			safetyURL.sendRedirect(resp);
		} catch (Exception e) {
			handlerException(req, resp, e);
		}
	}
	
	public void doMetricDesignerEntrance(HttpServletRequest req, HttpServletResponse resp){
		try {
			checkQingModelerLicense();
			// The forwarded isPreset is the service's value as text, or "false" when the service
			// omits it.
			String isPreset = getModelSetPermissionAndPreset(req, resp);
			String title = Messages.getMLS(METRIC_DESIGNER_ID,"指标模型设计器",ProjectName.QING_MODELER_WEBACTIONS);
			ISafetyURL safetyURL = createSafetyURL(req, title, METRIC_DESIGNER_ENTRANCE_HTML);
			String modelSetId = req.getParameter(MODELSET_ID);
			String modelId = req.getParameter(MODEL_ID);
			String modelSetName = req.getParameter(MODELSET_NAME);
			safetyURL.appendParamToUrl(MODELSET_ID, modelSetId);
			safetyURL.appendParamToUrl(MODEL_ID, modelId);
			safetyURL.appendParamToUrl(MODELSET_NAME, modelSetName);
			safetyURL.appendParamToUrl(IS_PRESET, isPreset);
			safetyURL.sendRedirect(resp);
		} catch (Exception e) {
			handlerException(req, resp, e);
		}
	}
	
	/**
	 * Opens the deploy designer for a model; the page depends on modelType, while the title key is
	 * the same one used by the ordinary designer.
	 */
	public void doDeployDesignerEntrance(HttpServletRequest req, HttpServletResponse resp){
			try {
				checkQingModelerLicense();
				boolean hasPermission = checkQingModelerPermission(req,resp);
				if(!hasPermission){
					return;
				}
				// Used only as a gate; its preset result is discarded.
				getModelSetPermissionAndIsPreset(req, resp, false);
				String modelType = req.getParameter(MODEL_TYPE);
				// Any modelType other than the exact string "4", including a missing one, keeps
				// the relation deploy page.
				String html = DEPLOY_DESIGNER_ENTRANCE_HTML;
				//指标模型进入指标设计器，关系模型进入关系模型部署设计器
				if("4".equals(modelType)){
					html = DEPLOY_METRIC_DESIGNER_ENTRANCE_HTML;
				}
				
				String title = Messages.getMLS(DESIGNER_ID,"轻建模设计器",ProjectName.QING_MODELER_WEBACTIONS);
				ISafetyURL safetyURL = createSafetyURL(req, title, html);
				String modelSetId = req.getParameter(MODELSET_ID);
				String modelId = req.getParameter(MODEL_ID);
				String modelName = req.getParameter(MODEL_NAME);
				String modelDeployId = req.getParameter(MODEL_DEPLOY_ID);
				// isPreset here is copied from the incoming request, not taken from the service
				// result.
				String isPresetModel = req.getParameter(IS_PRESET);
				safetyURL.appendParamToUrl(MODELSET_ID, modelSetId);
				safetyURL.appendParamToUrl(MODEL_ID, modelId);
				safetyURL.appendParamToUrl(MODEL_NAME, modelName);
				safetyURL.appendParamToUrl(MODEL_DEPLOY_ID, modelDeployId);
				safetyURL.appendParamToUrl(IS_PRESET, isPresetModel);
				safetyURL.sendRedirect(resp);
			} catch (Exception e) {
				handlerException(req, resp, e);
			}
	}

	/**
	 * Opens the main page of one model set, forwarding its id, name, preset flag and the caller's
	 * page client id.
	 */
	public void doModelSetMainPageEntrance(HttpServletRequest req, HttpServletResponse resp){
		try {
			checkQingModelerLicense();
			boolean hasPermission = checkQingModelerPermission(req,resp);
			if(!hasPermission){
				return;
			}
			String modelSetId = req.getParameter(MODELSET_ID);
			// Passing true makes a denial throw a new exception carrying a message instead of the
			// shared NOPERMISSIONEXCEPTION instance.
			String isPreset = getModelSetPermissionAndIsPreset(req, resp, true);
			String modelSetName = req.getParameter(MODELSET_NAME);
			String title = Messages.getMLS(QING_MODELSET_MAIN_PAGE_ID,"模型集主界面",ProjectName.QING_MODELER_WEBACTIONS);
			ISafetyURL safetyURL = createSafetyURL(req, title, MODELSET_MAIN_PAGE);
			safetyURL.appendParamToUrl(MODELSET_ID, modelSetId);
			safetyURL.appendParamToUrl(MODELSET_NAME, modelSetName);
			safetyURL.appendParamToUrl(IS_PRESET, isPreset);
			safetyURL.appendParamToUrl(FROM_PAGE_CLIENT_ID, req.getParameter(CURRENT_PAGE_CLIENT_ID));
			safetyURL.sendRedirect(resp);
		} catch (Exception e) {
			handlerException(req, resp, e);
		}
	}

	/**
	 * Role management for a model set; the redirect carries only the set id and the preset flag
	 * from the service.
	 */
	public void doModelSetRoleManageEntrance(HttpServletRequest req, HttpServletResponse resp){
		try {
			checkQingModelerLicense();
			boolean hasPermission = checkQingModelerPermission(req,resp);
			if(!hasPermission){
				return;
			}
			String isPreset = getModelSetPermissionAndPreset(req, resp);
			String title = Messages.getMLS(QING_MODELSET_ROLE_ID,"模型集角色管理",ProjectName.QING_MODELER_WEBACTIONS);
			String modelSetId = req.getParameter(MODELSET_ID);
			ISafetyURL safetyURL = createSafetyURL(req, title, MODELSET_ROLE_MANAGE);
			safetyURL.appendParamToUrl(MODELSET_ID, modelSetId);
			safetyURL.appendParamToUrl(IS_PRESET, isPreset);
			safetyURL.sendRedirect(resp);
		} catch (Exception e) {
			handlerException(req, resp, e);
		}
	}
	
	/**
	 * Data source management for a model set.
	 */
	public void doModelSetSourceManageEntrance(HttpServletRequest req, HttpServletResponse resp){
		try {
			checkQingModelerLicense();
			boolean hasPermission = checkQingModelerPermission(req,resp);
			if(!hasPermission){
				return;
			}
			String isPreset = getModelSetPermissionAndPreset(req, resp);
			String modelSetId = req.getParameter(MODELSET_ID);
			String modelSetName = req.getParameter(MODELSET_NAME);
			String title = Messages.getMLS(SOURCE_MANAGE_PAGE_ID,"模型集数据源管理",ProjectName.QING_MODELER_WEBACTIONS);
			ISafetyURL safetyURL = createSafetyURL(req, title, MODELSET_SOURCE_MANAGE_PAGE);
			safetyURL.appendParamToUrl(MODELSET_ID, modelSetId);
			safetyURL.appendParamToUrl(MODELSET_NAME, modelSetName);
			safetyURL.appendParamToUrl(IS_PRESET, isPreset);
			safetyURL.sendRedirect(resp);
		} catch (Exception e) {
			handlerException(req, resp, e);
		}
	}
	
	/**
	 * Deploy management; the model-set check is a gate only and just modelSetId is forwarded.
	 */
	public void doDeployManageEntrance(HttpServletRequest req, HttpServletResponse resp){
		try {
			checkQingModelerLicense();
			boolean hasPermission = checkQingModelerPermission(req,resp);
			if(!hasPermission){
				return;
			}
			getModelSetPermissionAndPreset(req, resp);
			String modelSetId = req.getParameter(MODELSET_ID);
			String title = Messages.getMLS(DEPLOY_MANAGE_ID,"部署管理",ProjectName.QING_MODELER_WEBACTIONS);
			ISafetyURL safetyURL = createSafetyURL(req, title, DEPLOY_MANAGE);
			safetyURL.appendParamToUrl(MODELSET_ID, modelSetId);
			safetyURL.sendRedirect(resp);
		} catch (Exception e) {
			handlerException(req, resp, e);
		}
	}
	
	/**
	 * Data permission page for a model set, forwarding id, name and the service's preset flag.
	 */
	public void doDataAuthEntrance(HttpServletRequest req, HttpServletResponse resp){
		try {
			checkQingModelerLicense();
			boolean hasPermission = checkQingModelerPermission(req,resp);
			if(!hasPermission){
				return;
			}
			String isPreset = getModelSetPermissionAndPreset(req, resp);
			String title = Messages.getMLS(QING_MODELSET_DATA_AUTH_ID,"数据权限",ProjectName.QING_MODELER_WEBACTIONS);
			String modelSetId = req.getParameter(MODELSET_ID);
			String modelSetName = req.getParameter(MODELSET_NAME);
			ISafetyURL safetyURL = createSafetyURL(req, title, MODELSET_DATA_AUTH_PAGE);
			safetyURL.appendParamToUrl(MODELSET_ID, modelSetId);
			safetyURL.appendParamToUrl(MODELSET_NAME, modelSetName);
			safetyURL.appendParamToUrl(IS_PRESET, isPreset);
			safetyURL.sendRedirect(resp);
		} catch (Exception e) {
			handlerException(req, resp, e);
		}
	}
	
	/**
	 * Accepts a multipart upload after the modeler permission check; there is no license check
	 * here. Only IOException, FileUploadException and FileUploadFailException are caught and
	 * written back as a JSON error; other exceptions leave the method.
	 */
	public void uploadFile(HttpServletRequest req, HttpServletResponse resp)
			throws IOException {
		try {
			boolean hasPermission = checkQingModelerPermission(req,resp);
			if(!hasPermission){
				return;
			}
			// A fresh integrated context is created for each upload and handed to protectedUpload.
			QingContext qingContext = new QingIntegratedContext();
			List<FileItem> fileItems = getFileItem(req);
			// With no file items nothing is uploaded and nothing is written by this method. With
			// several items only the first is used and the rest are ignored.
			if(!fileItems.isEmpty()){
				FileItem fileItem = fileItems.get(0);
				// Validation runs before protectedUpload, so a rejected file is never passed on.
				checkUploadFile(fileItem);
				QingSharedAction.protectedUpload(qingContext, getAppID(), fileItem, req, resp);
			}
		} catch (IOException e) {
			writeErrorJsonResponse(e, resp);
		} catch (FileUploadException e) {
			writeErrorJsonResponse(e, resp);
		} 
		catch (FileUploadFailException e) {
			writeErrorJsonResponse(e, resp);
		}
	}

	/**
	 * Gated by the metric library permission check instead of the license and modeler checks;
	 * forwards the metric system id and name.
	 */
	public void doMetricLibraryHomePage(HttpServletRequest req, HttpServletResponse resp) {
		try {
			boolean hasPermission = checkQingMetricLibraryPermission(req, resp);
			if (!hasPermission) {
				return;
			}
			String systemId = req.getParameter(METRIC_SYSTEM_ID);
			String systemName = req.getParameter(METRIC_SYSTEM_NAME);
			String title = Messages.getMLS(METRIC_LIBRARY_ID,"指标库首页",ProjectName.QING_MODELER_WEBACTIONS);
			ISafetyURL safetyURL = createSafetyURL(req, title, METRIC_LIBRARY_MAINPAGE_HTML);
			safetyURL.appendParamToUrl(METRIC_SYSTEM_ID, systemId);
			safetyURL.appendParamToUrl(METRIC_SYSTEM_NAME, systemName);
			safetyURL.sendRedirect(resp);
		} catch (Exception e) {
			handlerException(req, resp, e);
		}
	}
	
	/**
	 * Same metric library gate; the management page receives no parameters.
	 */
	public void doMetricSystemManage(HttpServletRequest req, HttpServletResponse resp) {
		try {
			boolean hasPermission = checkQingMetricLibraryPermission(req, resp);
			if (!hasPermission) {
				return;
			}
			String title = Messages.getMLS(METRIC_SYSTEM_MANAGE_ID,"指标体系管理",ProjectName.QING_MODELER_WEBACTIONS);
			ISafetyURL safetyURL = createSafetyURL(req, title, METRIC_SYSTEM_MANAGE_HTML);
			safetyURL.sendRedirect(resp);
		} catch (Exception e) {
			handlerException(req, resp, e);
		}
	}
	
	/**
	 * Metric card configuration page; it needs both the license and the modeler permission but
	 * forwards no parameters.
	 */
	public void doMetricSelectEntrance(HttpServletRequest req, HttpServletResponse resp){
		try {
			checkQingModelerLicense();
			boolean hasPermission = checkQingModelerPermission(req,resp);
			if(!hasPermission){
				return;
			}
			String title = Messages.getMLS(QING_MODELER_METRIC_CARD_CONFIG,"轻建模指标卡片配置",ProjectName.QING_MODELER_WEBACTIONS);
			ISafetyURL safetyURL = createSafetyURL(req, title, METRIC_SELECT_HTML);
			safetyURL.sendRedirect(resp);
		} catch (Exception e) {
			handlerException(req, resp, e);
		}
	}

	/**
	 * Makes no license or permission check of its own. It copies seven request parameters by
	 * literal name onto the redirect URL without reading them, so absent ones are passed through
	 * as whatever getParameter returned.
	 */
	public void doMetricF7Entrance(HttpServletRequest req, HttpServletResponse resp){
		try {
			String title = Messages.getMLS("metricSelectF7","轻建模指标",ProjectName.QING_MODELER_WEBACTIONS);
			ISafetyURL safetyURL = createSafetyURL(req, title, METRIC_SELECT_F7_HTML);
			safetyURL.appendParamToUrl("F7type",req.getParameter("F7type"));
			safetyURL.appendParamToUrl("isAdmin",req.getParameter("isAdmin"));
			safetyURL.appendParamToUrl("metricModelNumber",req.getParameter("metricModelNumber"));
			safetyURL.appendParamToUrl("isPreset",req.getParameter("isPreset"));
			safetyURL.appendParamToUrl("isMultiSelect",req.getParameter("isMultiSelect"));
			safetyURL.appendParamToUrl("isShowCatalog",req.getParameter("isShowCatalog"));
		    safetyURL.appendParamToUrl("selected",req.getParameter("selected"));
			safetyURL.sendRedirect(resp);
		} catch (Exception e) {
			handlerException(req, resp, e);
		}
	}
	
	/**
	 * Only the modeler permission check applies here. The incoming cardId is renamed to bizTag on
	 * the redirect, while both grid container ids keep their names.
	 */
	public void doMetricAnalysisDesignerEntrance(HttpServletRequest req, HttpServletResponse resp){
		try {
			boolean hasPermission = checkQingModelerPermission(req,resp);
			if(!hasPermission){
				return;
			}
			String metricLibId = req.getParameter(METRIC_LIB_ITEM_ID);
			String title = Messages.getMLS(METRIC_ANALYSIS_DESIGNER_ID,"指标分析设计器",ProjectName.QING_MODELER_WEBACTIONS);
			ISafetyURL safetyURL = createSafetyURL(req, title, METRIC_ANALYSIS_DESIGNER_HTML);
			safetyURL.appendParamToUrl(METRIC_LIB_ITEM_ID, metricLibId);
			safetyURL.appendParamToUrl(BIZ_TAG, req.getParameter(CARD_ID));
			safetyURL.appendParamToUrl(GRID_CONTAINER_PAGE_ID,req.getParameter(GRID_CONTAINER_PAGE_ID));
			safetyURL.appendParamToUrl(GRID_CONTAINER_CARD_ID,req.getParameter(GRID_CONTAINER_CARD_ID));
			safetyURL.sendRedirect(resp);
		} catch (Exception e) {
			handlerException(req, resp, e);
		}
	}
	
	/**
	 * Makes no license or permission check. The name parameter is URL-decoded before it is
	 * appended, for example "a%20b+c" becomes "a b c".
	 */
	public void doMetricAnalysisCardExhibitionEntrance(HttpServletRequest req, HttpServletResponse resp){
		try {
			String metricLibId = req.getParameter(METRIC_LIB_ITEM_ID);
			String name = req.getParameter(NAME);
			// A missing name parameter makes decode throw, which sends the request to
			// handlerException without redirecting.
			name = URLDecoder.decode(name, "UTF-8");
			String title = Messages.getMLS(METRIC_ANALYSIS_CARD_EXHIBITION_ID,"指标分析",ProjectName.QING_MODELER_WEBACTIONS);
			ISafetyURL safetyURL = createSafetyURL(req, title, METRIC_ANALYSIS_CARD_EXHIBITION_HTML);
			safetyURL.appendParamToUrl(METRIC_LIB_ITEM_ID, metricLibId);
			safetyURL.appendParamToUrl(BIZ_TAG, req.getParameter(CARD_ID));
			safetyURL.appendParamToUrl(NAME, name);
			safetyURL.sendRedirect(resp);
		} catch (Exception e) {
			handlerException(req, resp, e);
		}
	}

	/**
	 * Asks the service for permission and preset state of modelSetId and modelId, either of which
	 * may be null. It reads the reply as UTF-8 JSON and expects a map with a data entry. When the
	 * reply has errorCode, handlerError is called and the method still throws, so the caller's
	 * handlerException runs afterwards too. It returns isPreset as text, so a Boolean true yields
	 * "true".
	 */
	public final String getModelSetPermissionAndPreset(HttpServletRequest req,HttpServletResponse resp) throws QingModelerNoPermissionException{
		//校验设计器各个入口的权限，并返回是否预置
		String modelSetId = req.getParameter(MODELSET_ID);
		String modelId = req.getParameter(MODEL_ID);
		byte[] result = (byte[])QingMServiceDispatcher.dispatch(APP_ID, "QingModelerService",
				"getModelSetPermissionAndPreset",
				new Object[] { modelSetId, modelId });
		// The service returns raw bytes; they are decoded as UTF-8 before JSON parsing.
		String res = new String(result, Charset.forName("utf-8"));
		Map<String,Object> resultMap = JsonUtil.decodeFromString(res, Map.class);
		if(resultMap.containsKey("errorCode")){
			ResponseErrorWrap responseErrorWrap = JsonUtil.decodeFromString(res, ResponseErrorWrap.class);
			handlerError(req, resp, String.valueOf(responseErrorWrap.getErrorCode()), responseErrorWrap.getErrorMessage());
			// Clearing the map routes the error case into the throw below.
			resultMap = null;
		}
		if(resultMap == null){
			throw new QingModelerNoPermissionException("check Qing Modeler Permission failed");
		}
		Map<String,Object> data = (Map)resultMap.get("data");
		// Boolean.parseBoolean grants access only for "true" in any letter case; "1", "yes" or
		// "false" all deny.
		boolean isHavePermission = Boolean.parseBoolean(data.get("permission").toString());
		if(!isHavePermission){
			throw QingModelerNoPermissionException.NOPERMISSIONEXCEPTION;
		}
		Object isPreset = data.get("isPreset");
		// An absent isPreset defaults to "false"; any other value is returned through toString
		// unchanged.
		if(null == isPreset){
			return "false";
		}
		return isPreset.toString();
	}
	
	/**
	 * Same service check as getModelSetPermissionAndPreset, with extra null checks on the decoded
	 * map and its data entry, each throwing a new exception with the same message. It returns only
	 * "true" or "false", and isModelSetMainPage chooses which exception a denial throws.
	 */
	public final String getModelSetPermissionAndIsPreset(HttpServletRequest req,HttpServletResponse resp,boolean isModelSetMainPage) throws QingModelerNoPermissionException{
		//校验设计器各个入口的权限，并返回是否预置
		String modelSetId = req.getParameter(MODELSET_ID);
		String modelId = req.getParameter(MODEL_ID);
		byte[] result = (byte[])QingMServiceDispatcher.dispatch(APP_ID, "QingModelerService",
				"getModelSetPermissionAndIsPreset",
				new Object[] { modelSetId, modelId });
		String res = new String(result, Charset.forName("utf-8"));
		Map<String,Object> resultMap = JsonUtil.decodeFromString(res, Map.class);
		if(resultMap == null){
			throw new QingModelerNoPermissionException("check Qing Modeler Permission failed");
		}
		if(resultMap.containsKey("errorCode")){
			ResponseErrorWrap responseErrorWrap = JsonUtil.decodeFromString(res, ResponseErrorWrap.class);
			handlerError(req, resp, String.valueOf(responseErrorWrap.getErrorCode()), responseErrorWrap.getErrorMessage());
			resultMap = null;
		}
		if(resultMap == null){
			throw new QingModelerNoPermissionException("check Qing Modeler Permission failed");
		}
		Map<String,Object> data = (Map)resultMap.get("data");
		if(data == null){
			throw new QingModelerNoPermissionException("check Qing Modeler Permission failed");
		}
		// Permission is parsed case-insensitively here, while isPreset below is compared
		// case-sensitively.
		boolean isHavePermission = Boolean.parseBoolean(data.get("permission").toString());
		if(!isHavePermission){
			// Main-page callers get a new exception carrying a message; every other caller gets
			// the shared NOPERMISSIONEXCEPTION constant.
			if (isModelSetMainPage) {
				throw new QingModelerNoPermissionException("check Qing Modeler Permission failed");
			}
			throw QingModelerNoPermissionException.NOPERMISSIONEXCEPTION;
		}
		Object isPreset = data.get("isPreset");
		// Only the exact text "true" counts, so a value of "TRUE" or "1" yields "false".
		if(isPreset != null && "true".equals(isPreset.toString())){
			return "true";
		}
		return  "false";
	}
}
