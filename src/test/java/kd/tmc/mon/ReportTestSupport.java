package kd.tmc.mon;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.report.host.ReportHost;

/**
 * Test support: loads an input of examples/ the way the report host does, runs a report as the host calls
 * it, and reads a data set as rows of column name to value (the first column of a name wins).
 */
public final class ReportTestSupport {

    private ReportTestSupport() {
    }

    /** Reads examples/FILE, sets the request context and loads its entities into the store. */
    public static JSONObject example(String file) throws IOException {
        JSONObject input = JSON.parseObject(new String(Files.readAllBytes(Paths.get("examples", file)),
                StandardCharsets.UTF_8), Feature.OrderedField);
        ReportHost.prepare(input);
        return input;
    }

    /** query(param, null) with the parameter the host builds from the input's filter and custom. */
    public static DataSet query(AbstractReportListDataPlugin plugin, JSONObject input) {
        return plugin.query(ReportHost.buildParam(input), null);
    }

    public static List<Map<String, Object>> rows(DataSet ds) {
        List<Map<String, Object>> rows = new ArrayList<>();
        String[] names = ds.getRowMeta().getFieldNames();
        for (Row row : ds) {
            Map<String, Object> values = new LinkedHashMap<>();
            for (int i = 0; i < names.length; i++) {
                values.putIfAbsent(names[i], row.get(i));
            }
            rows.add(values);
        }
        return rows;
    }
}
