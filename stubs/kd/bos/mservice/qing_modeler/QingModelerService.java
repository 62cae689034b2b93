/*
 * Stand-in for the remote modeler service, which can't be had here. It answers from the sample data
 * in qing-modeler-data.json on the classpath: the users with modeler rights, the users with
 * metric-library rights, and the model sets with their preset flag, member users and model ids.
 */
package kd.bos.mservice.qing_modeler;

import com.kingdee.bos.qing.util.JsonUtil;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.mservice.qingshared.common.context.QingIntegratedContext;

public class QingModelerService {

	private static final int NOT_FOUND = 404;
	private static final SampleData DATA = load();

	/**
	 * Answers the UTF-8 bytes of {"data":{"permission":..,"isPreset":..}}, or of
	 * {"errorCode":..,"errorMessage":..} when the model set is missing or unknown, or holds no
	 * model of the given id.
	 */
	public byte[] getModelSetPermissionAndPreset(String modelSetId, String modelId) {
		Map<String,Object> answer = new LinkedHashMap<String,Object>();
		ModelSet modelSet = findModelSet(modelSetId);
		if(modelSet == null){
			answer.put("errorCode", NOT_FOUND);
			answer.put("errorMessage", "model set not found: " + modelSetId);
		} else if(modelId != null && !modelSet.models.contains(modelId)){
			answer.put("errorCode", NOT_FOUND);
			answer.put("errorMessage", "model " + modelId + " not found in model set " + modelSetId);
		} else {
			Map<String,Object> data = new LinkedHashMap<String,Object>();
			data.put("permission", modelSet.users.contains(userId()));
			data.put("isPreset", modelSet.isPreset);
			answer.put("data", data);
		}
		return JsonUtil.encodeToString(answer).getBytes(StandardCharsets.UTF_8);
	}

	public byte[] getModelSetPermissionAndIsPreset(String modelSetId, String modelId) {
		return getModelSetPermissionAndPreset(modelSetId, modelId);
	}

	public Boolean checkModelerPermission() {
		return DATA.modelerUsers.contains(userId());
	}

	public Boolean checkMetricLibraryPermission() {
		return DATA.metricLibraryUsers.contains(userId());
	}

	private static String userId() {
		return new QingIntegratedContext().getUserId();
	}

	private static ModelSet findModelSet(String modelSetId) {
		for(ModelSet modelSet : DATA.modelSets){
			if(modelSet.id.equals(modelSetId)){
				return modelSet;
			}
		}
		return null;
	}

	private static SampleData load() {
		try (Reader reader = new InputStreamReader(
				QingModelerService.class.getResourceAsStream("/qing-modeler-data.json"), StandardCharsets.UTF_8)) {
			StringBuilder json = new StringBuilder();
			char[] buffer = new char[4096];
			for(int n; (n = reader.read(buffer)) != -1;){
				json.append(buffer, 0, n);
			}
			return JsonUtil.decodeFromString(json.toString(), SampleData.class);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	private static class SampleData {
		List<String> modelerUsers;
		List<String> metricLibraryUsers;
		List<ModelSet> modelSets;
	}

	private static class ModelSet {
		String id;
		boolean isPreset;
		List<String> users;
		List<String> models;
	}
}
