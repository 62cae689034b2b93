/*
 * Drives QingModelerAction as a servlet host would, through service(req, resp), whose path info
 * names the public method to call. Each call sets the system property qing.userId, which
 * QingIntegratedContext reads, so the rights come from the sample data behind QingModelerService.
 * QingLicenseService.checkLicense answers FALSE, so every licence-gated page is expected to
 * refuse. Because these tests change JVM-wide properties, the @After method puts them back after
 * each test.
 */
package kd.bos.web.qing.modeler;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.kingdee.bos.qing.common.exception.QingModelerNoPermissionException;

import java.io.File;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

/**
 * Each request goes in as the servlet host sends it: service(req, resp) with the path info naming
 * the method; the signed-in user is set through qing.userId (see stubs/qing-modeler-data.json).
 */
public class QingModelerActionTest {

	/**
	 * Read when the instance is built; JUnit builds a new instance for each test, so these hold
	 * the values from before that test.
	 */
	private final String userId = System.getProperty("qing.userId");
	private final String tmpdir = System.getProperty("java.io.tmpdir");

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@After
	public void restoreProperties() {
		// System.setProperty throws NullPointerException on a null value, so a property that was
		// absent is cleared instead.
		if(userId == null){
			System.clearProperty("qing.userId");
		} else {
			System.setProperty("qing.userId", userId);
		}
		// Without this, later uploads would write under the TemporaryFolder, which is deleted
		// after the test.
		System.setProperty("java.io.tmpdir", tmpdir);
	}

	/**
	 * The mock does not derive the servlet path or path info from the URI, so both are set by
	 * hand. params holds name, value pairs; an odd count throws ArrayIndexOutOfBoundsException.
	 */
	private static MockHttpServletRequest request(String method, String... params) {
		MockHttpServletRequest req = new MockHttpServletRequest("GET", "/qing/modeler/" + method);
		req.setServletPath("/qing/modeler");
		req.setPathInfo("/" + method);
		for(int i = 0; i < params.length; i += 2){
			req.addParameter(params[i], params[i + 1]);
		}
		return req;
	}

	/**
	 * The property stays set after the call, so later direct calls in the same test run as this
	 * user.
	 */
	private static MockHttpServletResponse call(String user, MockHttpServletRequest req) throws Exception {
		System.setProperty("qing.userId", user);
		MockHttpServletResponse resp = new MockHttpServletResponse();
		new QingModelerAction().service(req, resp);
		return resp;
	}

	private static MockHttpServletResponse call(String user, String method, String... params) throws Exception {
		return call(user, request(method, params));
	}

	/**
	 * The mock's context path is empty, so the expected URL starts with "/". The title is encoded
	 * the way createSafetyURL encodes it.
	 */
	private static String page(String html, String title) throws Exception {
		return "/" + html + "?title=" + URLEncoder.encode(title, "UTF-8");
	}

	/**
	 * A null redirect shows the refusal was written as an error page rather than sent as a
	 * redirect.
	 */
	private static void assertErrorPage(int status, String text, MockHttpServletResponse resp) throws Exception {
		assertEquals(status, resp.getStatus());
		assertTrue(resp.getContentAsString(), resp.getContentAsString().contains(text));
		assertNull(resp.getRedirectedUrl());
	}

	@Test
	public void licenceGatedPagesAnswerTheLicenceRefusal() throws Exception {
		String[] methods = { "doHomepage", "doDesignerEntrance", "doRelationDesignerEntrance", "doMetricDesignerEntrance",
				"doDeployDesignerEntrance", "doModelSetMainPageEntrance", "doModelSetRoleManageEntrance",
				"doModelSetSourceManageEntrance", "doDeployManageEntrance", "doDataAuthEntrance", "doMetricSelectEntrance" };
		for(String method : methods){
			// The check throws "Qing modeler is not licensed", and handlerException maps that
			// exception to 403.
			assertErrorPage(403, "not licensed", call("admin", method, "modelSetId", "sales"));
		}
	}

	@Test
	public void metricLibraryPagesNeedMetricLibraryRights() throws Exception {
		// Expects analyst to hold metric-library rights and designer not to.
		assertEquals(page("qing-metric-system-mainpage.html", "指标库首页") + "&systemId=1&systemName=A",
				call("analyst", "doMetricLibraryHomePage", "systemId", "1", "systemName", "A").getRedirectedUrl());
		assertEquals(page("qing-metric-system-manage.html", "指标体系管理"),
				call("analyst", "doMetricSystemManage").getRedirectedUrl());
		assertErrorPage(403, "metric library", call("designer", "doMetricLibraryHomePage", "systemId", "1"));
		assertErrorPage(403, "metric library", call("designer", "doMetricSystemManage"));
	}

	@Test
	public void metricF7RedirectCarriesTheSevenParameters() throws Exception {
		MockHttpServletResponse resp = call("analyst", "doMetricF7Entrance", "F7type", "1", "isAdmin", "true",
				"metricModelNumber", "m1", "isPreset", "false", "isMultiSelect", "true", "isShowCatalog", "false",
				"selected", "a,b");
		// The parameters are expected in this fixed order. URLEncoder turns the comma in "a,b"
		// into %2C.
		assertEquals(page("qing-metric-select-f7.html", "轻建模指标") + "&F7type=1&isAdmin=true&metricModelNumber=m1"
				+ "&isPreset=false&isMultiSelect=true&isShowCatalog=false&selected=a%2Cb", resp.getRedirectedUrl());
	}

	@Test
	public void metricAnalysisDesignerRenamesCardIdAndNeedsModelerRights() throws Exception {
		String[] params = { "metricLibId", "L1", "cardId", "C1", "gridContainerPageId", "P1", "gridContainerCardId", "G1" };
		// The cardId value C1 is expected back as bizTag.
		assertEquals(page("qing-metric-analysis-designer.html", "指标分析设计器")
				+ "&metricLibId=L1&bizTag=C1&gridContainerPageId=P1&gridContainerCardId=G1",
				call("designer", "doMetricAnalysisDesignerEntrance", params).getRedirectedUrl());
		assertErrorPage(403, "modeler", call("analyst", "doMetricAnalysisDesignerEntrance", params));
	}

	@Test
	public void cardExhibitionDecodesTheNameAndNeedsOne() throws Exception {
		// The raw name "a%20b+c" decodes to "a b c", since both %20 and + become spaces.
		// Re-encoding it gives "a+b+c".
		assertEquals(page("qing-metric-analysis-exhibition.html", "指标分析") + "&metricLibId=L1&bizTag=C1&name=a+b+c",
				call("analyst", "doMetricAnalysisCardExhibitionEntrance", "metricLibId", "L1", "cardId", "C1",
						"name", "a%20b+c").getRedirectedUrl());
		// With no name, the exception takes handlerException's 500 branch.
		assertErrorPage(500, "Error", call("analyst", "doMetricAnalysisCardExhibitionEntrance", "metricLibId", "L1"));
	}

	private static MockHttpServletRequest upload(String fileName, String content) {
		MockHttpServletRequest req = request("uploadFile");
		req.setMethod("POST");
		req.setContentType("multipart/form-data; boundary=XYZ");
		// A multipart body with CRLF line ends, closed by "--XYZ--". ServletFileUpload parses only
		// a POST with a multipart content type.
		req.setContent(("--XYZ\r\nContent-Disposition: form-data; name=\"file\"; filename=\"" + fileName
				+ "\"\r\nContent-Type: application/octet-stream\r\n\r\n" + content + "\r\n--XYZ--\r\n")
				.getBytes(StandardCharsets.UTF_8));
		return req;
	}

	@Test
	public void uploadStoresDataFilesUnderANewNameAndRefusesOthers() throws Exception {
		// Redirects the folder that protectedUpload builds from java.io.tmpdir.
		System.setProperty("java.io.tmpdir", folder.getRoot().getPath());
		File userFolder = new File(folder.getRoot(), "qing/qing_modeler/designer");

		String answer = call("designer", upload("Sales.XLSX", "a,b")).getContentAsString();
		// A UUID string is 36 characters. The extension keeps its case because only the check
		// lowercases the name.
		assertTrue(answer, answer.matches("\\{\"data\":\"[0-9a-f-]{36}\\.XLSX\"}"));
		// Cuts off the 9 characters of {"data":" and the closing 2 characters of "}.
		String storedName = answer.substring(9, answer.length() - 2);
		assertArrayEquals(new String[] { storedName }, userFolder.list());
		assertEquals("a,b", new String(Files.readAllBytes(new File(userFolder, storedName).toPath()), StandardCharsets.UTF_8));

		// The refused .exe is answered as JSON with errorMessage, and nothing new is stored.
		assertTrue(call("designer", upload("tool.exe", "MZ")).getContentAsString().contains("\"errorMessage\":\"only"));
		assertEquals(1, userFolder.list().length);

		// A GET with no multipart body fails to parse, and the parse error's message is expected
		// to mention multipart.
		assertTrue(call("designer", "uploadFile").getContentAsString().contains("multipart"));
	}

	@Test
	public void modelSetCheckGivesThePresetFlagToMembersOnly() throws Exception {
		// Called directly, so no request dispatch or error-page handling from service applies.
		QingModelerAction action = new QingModelerAction();
		MockHttpServletResponse resp = new MockHttpServletResponse();
		System.setProperty("qing.userId", "designer");
		assertEquals("true", action.getModelSetPermissionAndPreset(request("x", "modelSetId", "sales", "modelId", "orders"), resp));
		assertEquals("true", action.getModelSetPermissionAndIsPreset(request("x", "modelSetId", "sales"), resp, false));

		System.setProperty("qing.userId", "analyst");
		assertEquals("false", action.getModelSetPermissionAndPreset(request("x", "modelSetId", "finance"), resp));
		MockHttpServletRequest sales = request("x", "modelSetId", "sales");
		// A non-member gets the shared NOPERMISSIONEXCEPTION instance, except when the third
		// argument is true.
		assertSame(QingModelerNoPermissionException.NOPERMISSIONEXCEPTION,
				assertThrows(QingModelerNoPermissionException.class, () -> action.getModelSetPermissionAndPreset(sales, resp)));
		assertSame(QingModelerNoPermissionException.NOPERMISSIONEXCEPTION,
				assertThrows(QingModelerNoPermissionException.class, () -> action.getModelSetPermissionAndIsPreset(sales, resp, false)));
		assertNotSame(QingModelerNoPermissionException.NOPERMISSIONEXCEPTION,
				assertThrows(QingModelerNoPermissionException.class, () -> action.getModelSetPermissionAndIsPreset(sales, resp, true)));
		// The non-member refusals are expected to write no error page.
		assertEquals(200, resp.getStatus());
	}

	@Test
	public void unknownModelSetIsAnsweredThroughHandlerErrorAndStillThrows() throws Exception {
		QingModelerAction action = new QingModelerAction();
		// An unknown model set is expected to produce the service's "model set not found" message
		// as a 403 error page, and the method still throws.
		MockHttpServletRequest req = request("x", "modelSetId", "nowhere");
		MockHttpServletResponse resp = new MockHttpServletResponse();
		assertThrows(QingModelerNoPermissionException.class, () -> action.getModelSetPermissionAndPreset(req, resp));
		assertErrorPage(403, "model set not found: nowhere", resp);
		MockHttpServletResponse isPresetResp = new MockHttpServletResponse();
		assertThrows(QingModelerNoPermissionException.class, () -> action.getModelSetPermissionAndIsPreset(req, isPresetResp, false));
		assertErrorPage(403, "model set not found: nowhere", isPresetResp);
	}

	@Test
	public void pathNamingNoMethodAnswers404() throws Exception {
		// getMethod finds no match, so service answers 404 with sendError.
		assertEquals(404, call("admin", "noSuchPage").getStatus());
	}
}
