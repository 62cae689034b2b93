package kd.bos.web.qing;

import com.kingdee.bos.qing.common.context.QingContext;
import com.kingdee.bos.qing.common.exception.QingModelerNoPermissionException;
import com.kingdee.bos.qing.common.framework.web.AbstractQingAction;
import com.kingdee.bos.qing.response.ResponseErrorWrap;
import com.kingdee.bos.qing.util.JsonUtil;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import kd.bos.web.qing.exception.FileUploadFailException;
import kd.bos.web.qing.impl.QingMServiceDispatcher;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;

/**
 * The checks, error pages and upload handling that the app's actions share. The licence and the
 * rights are asked of the remote services through QingMServiceDispatcher.
 */
public abstract class QingSharedAction extends AbstractQingAction{

	private static final String MODELER_SERVICE = "QingModelerService";
	private static final String NO_PERMISSION_CODE = String.valueOf(HttpServletResponse.SC_FORBIDDEN);

	/**
	 * Throws unless the licence server answers true for this app.
	 */
	protected void checkQingModelerLicense() throws QingModelerNoPermissionException{
		Object licensed = QingMServiceDispatcher.dispatch(getAppID(), "QingLicenseService", "checkLicense",
				new Object[] { getAppID() });
		if(!Boolean.TRUE.equals(licensed)){
			throw new QingModelerNoPermissionException("Qing modeler is not licensed");
		}
	}

	/**
	 * When the signed-in user may not use the modeler, answers the error page and returns false.
	 */
	protected boolean checkQingModelerPermission(HttpServletRequest req, HttpServletResponse resp){
		return checkPermission(req, resp, "checkModelerPermission", "no permission to use the modeler");
	}

	/**
	 * When the signed-in user may not use the metric library, answers the error page and returns
	 * false.
	 */
	protected boolean checkQingMetricLibraryPermission(HttpServletRequest req, HttpServletResponse resp){
		return checkPermission(req, resp, "checkMetricLibraryPermission", "no permission to use the metric library");
	}

	private boolean checkPermission(HttpServletRequest req, HttpServletResponse resp, String methodName, String message){
		Object hasPermission = QingMServiceDispatcher.dispatch(getAppID(), MODELER_SERVICE, methodName, new Object[0]);
		if(Boolean.TRUE.equals(hasPermission)){
			return true;
		}
		handlerError(req, resp, NO_PERMISSION_CODE, message);
		return false;
	}

	/**
	 * Answers an error page (403) holding the code and the message, committed at once.
	 */
	protected void handlerError(HttpServletRequest req, HttpServletResponse resp, String errorCode, String errorMessage){
		writeErrorPage(resp, HttpServletResponse.SC_FORBIDDEN, errorCode, errorMessage);
	}

	/**
	 * Answers an error page for the exception: 403 for QingModelerNoPermissionException, 500 for
	 * any other. A response already committed, as after handlerError, is left as it is.
	 */
	protected void handlerException(HttpServletRequest req, HttpServletResponse resp, Exception e){
		if(resp.isCommitted()){
			return;
		}
		int status = e instanceof QingModelerNoPermissionException ? HttpServletResponse.SC_FORBIDDEN
				: HttpServletResponse.SC_INTERNAL_SERVER_ERROR;
		writeErrorPage(resp, status, String.valueOf(status), e.getMessage());
	}

	private static void writeErrorPage(HttpServletResponse resp, int status, String errorCode, String errorMessage){
		try {
			resp.setStatus(status);
			resp.setContentType("text/plain;charset=UTF-8");
			resp.getWriter().write("Error " + errorCode + ": " + errorMessage);
			resp.flushBuffer();
		} catch (IOException e) {
			// The browser has gone; there is no one left to answer.
		}
	}

	protected List<FileItem> getFileItem(HttpServletRequest req) throws FileUploadException{
		return new ServletFileUpload(new DiskFileItemFactory()).parseRequest(req);
	}

	/**
	 * Takes in only the modeler's data files: .xls, .xlsx and .csv, in any letter case.
	 */
	protected void checkUploadFile(FileItem fileItem) throws FileUploadFailException{
		String fileName = fileItem.getName();
		if(fileName == null || !fileName.toLowerCase(Locale.ROOT).matches(".*\\.(xls|xlsx|csv)")){
			throw new FileUploadFailException("only .xls, .xlsx and .csv files can be uploaded: " + fileName);
		}
	}

	/**
	 * Stores the file in <java.io.tmpdir>/qing/<appId>/<user id>/ under a new random name that keeps
	 * its extension, and answers that name as {"data":"<stored name>"}.
	 */
	public static void protectedUpload(QingContext qingContext, String appId, FileItem fileItem,
			HttpServletRequest req, HttpServletResponse resp) throws IOException{
		String fileName = fileItem.getName();
		String storedName = UUID.randomUUID() + fileName.substring(fileName.lastIndexOf('.'));
		Path folder = Files.createDirectories(Paths.get(System.getProperty("java.io.tmpdir"), "qing", appId,
				qingContext.getUserId()));
		try (InputStream content = fileItem.getInputStream()) {
			Files.copy(content, folder.resolve(storedName));
		}
		writeJson(resp, Collections.singletonMap("data", storedName));
	}

	protected void writeErrorJsonResponse(Exception e, HttpServletResponse resp) throws IOException{
		ResponseErrorWrap responseErrorWrap = new ResponseErrorWrap();
		responseErrorWrap.setErrorMessage(e.getMessage());
		writeJson(resp, responseErrorWrap);
	}

	private static void writeJson(HttpServletResponse resp, Object answer) throws IOException{
		resp.setContentType("application/json;charset=UTF-8");
		resp.getWriter().write(JsonUtil.encodeToString(answer));
	}
}
