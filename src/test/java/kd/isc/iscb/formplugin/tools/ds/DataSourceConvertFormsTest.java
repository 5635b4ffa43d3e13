/*
 * Drives the isc_source_convert bill through Host, a console runner that reads commands such as
 * upload, op, pick, row, set, show and close from standard input and prints each shown form as a
 * JSON line. store() saves a source and a target data source and two Table schemas grouped under
 * the source, then writes each schema as its own .dts file. Most tests start from parsed(), which
 * uploads both files, saves, parses and closes the progress form. The tests then read the printed
 * states by position through at(). billId() finds the newest convert bill so that a later Host run
 * can reopen it by id.
 */
package kd.isc.iscb.formplugin.tools.ds;

import static kd.isc.Fixtures.dts;
import static kd.isc.Fixtures.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipInputStream;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.context.RequestContextCreator;
import kd.bos.dataentity.entity.DynamicObject;
import kd.isc.Fixtures;
import kd.isc.example.Host;
import kd.isc.iscb.platform.core.dts.route.DtsFileResourceUtil;
import kd.isc.iscb.util.misc.Json;

class DataSourceConvertFormsTest {
    private String tag;
    private DynamicObject source;
    private DynamicObject target;
    private Path fileA;
    private Path fileB;

    @BeforeEach
    void store() throws Exception {
        tag = String.valueOf(System.nanoTime());
        source = save("isc_data_source", "number", "SRC" + tag, "name", "源");
        target = save("isc_data_source", "number", "TAR" + tag, "name", "目标");
        DynamicObject a = save("isc_metadata_schema", "number", "A" + tag, "group", source.getPkValue(), "type", "Table", "full_name", "T_A");
        DynamicObject b = save("isc_metadata_schema", "number", "B" + tag, "group", source.getPkValue(), "type", "Table", "full_name", "T_B");
        fileA = file("a", dts(a));
        fileB = file("b", dts(b));
    }

    private static Path file(String name, String content) throws Exception {
        // Each file gets its own temporary directory so that it keeps the exact name name.dts,
        // which the generated file name and the zip entries are built from.
        Path file = Files.createTempDirectory("dts").resolve(name + ".dts");
        Files.writeString(file, content);
        return file;
    }

    /**
     * Runs Host with the lines on its standard input; gives what it printed, a JSON line as a map,
     * leaving out how each job ended.
     */
    private static List<Object> host(String lines, String... args) {
        // The printed output is split on newlines. Indices into the result therefore count only
        // the shown JSON lines and the plain lines such as "error: ...", not the dropped "job: "
        // lines.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        InputStream in = new ByteArrayInputStream(lines.getBytes(StandardCharsets.UTF_8));
        Host.run(args, in, new PrintStream(out, true, StandardCharsets.UTF_8));
        List<Object> printed = new ArrayList<>();
        for (String line : out.toString(StandardCharsets.UTF_8).split("\n")) {
            if (!line.startsWith("job: ")) {
                printed.add(line.startsWith("{") ? Json.toObject(line) : line);
            }
        }
        return printed;
    }

    /**
     * Walks a path through nested maps and lists: a key is parsed as an index when the current
     * value is a List, and used as a map key otherwise. For example at(s, "fields",
     * "data_source_entry", "0", "tar_pk") reads tar_pk of the entry's first row.
     */
    @SuppressWarnings("unchecked")
    private static <T> T at(Object shown, String... path) {
        Object value = shown;
        for (String key : path) {
            value = value instanceof List ? ((List<?>) value).get(Integer.parseInt(key)) : ((Map<String, Object>) value).get(key);
        }
        return (T) value;
    }

    private String parsed(String more) {
        // The close after op parse dismisses the isc_job_progress form that parsing opens, so the
        // next command acts on the bill again.
        return "upload " + fileA + "\nupload " + fileB + "\nop save\nop parse\nclose\n" + more;
    }

    private static Object billId() {
        // Ordering by fid descending picks the most recently saved convert bill. This assumes a
        // newer bill gets a larger fid.
        return Fixtures.rows("SELECT fid FROM T_ISCB_DTS_SRC_CONVERT ORDER BY fid DESC").get(0).get("fid");
    }

    @Test
    void importOffersTheTypesAndOpensTheBillOfThePickedOne() {
        // The first show lists the resource types offered for import. The second shows the new
        // bill opened for the picked type.
        List<Object> shown = host("op import\nshow\npick isc_metadata_schema\nshow\n", "list", "isc_source_convert");
        assertEquals(23, ((List<?>) at(shown.get(0), "rows")).size());
        assertEquals("导入：集成对象", at(shown.get(1), "caption"));
        assertEquals("ADDNEW", at(shown.get(1), "status"));
        assertEquals("isc_metadata_schema", at(shown.get(1), "fields", "res_type"));
        // A new bill's billno is 32 characters long.
        assertEquals(32, ((String) at(shown.get(1), "fields", "billno")).length());
        assertEquals("[cover=覆盖, copy=复制]", at(shown.get(1), "controls", "mode"));

        RequestContext old = RequestContext.get();
        // Under this tenant context the mode list also offers reset_trace, and the previous
        // context is restored in finally so that later tests run under it.
        RequestContextCreator.restoreForMQ(new RequestContext("1", "isc_account", "tenant_devother_dev"));
        try {
            List<Object> dev = host("show\n", "form", "isc_source_convert");
            assertEquals("[cover=覆盖, copy=复制, reset_trace=重置追溯信息]", at(dev.get(0), "controls", "mode"));
        } finally {
            RequestContextCreator.restoreForMQ(old);
        }
    }

    @Test
    void savedFilesAreParsedAndListed() {
        List<Object> shown = host("show\nupload " + fileA + "\nshow\nupload " + fileB + "\nop save\nop parse\nshow\nclose\nshow\n",
                "form", "isc_source_convert");
        // Save stays disabled until a file is uploaded.
        assertEquals(false, at(shown.get(0), "enable", "bar_save"));
        assertEquals(true, at(shown.get(1), "enable", "bar_save"));
        // Parsing opens the job progress form, so the third show reports that form instead of the
        // bill.
        assertEquals("isc_job_progress", at(shown.get(2), "form"));
        assertEquals("PARSED", at(shown.get(3), "fields", "progress"));
        assertEquals(true, at(shown.get(3), "enable", "btn_convert"));
        assertEquals("success: 请检查资源文件数据，确认后再点击“执行转换”。", at(shown.get(3), "notifications", "0"));
        // The two uploaded files give three referenced resources after parsing.
        assertEquals(3, ((List<?>) at(shown.get(3), "fields", "ref_resources")).size());
        assertEquals("2 files", at(shown.get(3), "controls", "attachmentpanel"));
    }

    @Test
    void disabledSaveIsRefusedWithoutAFile() {
        List<Object> shown = host("op save\nshow\n", "form", "isc_source_convert");
        // Running an operation on a disabled button prints a plain error line instead of a form,
        // and the bill stays new.
        assertEquals("error: bar_save is disabled or hidden", shown.get(0));
        assertEquals("ADDNEW", at(shown.get(1), "status"));
    }

    @Test
    void dataSourceMappingIsChangedAndReset() {
        String other = String.valueOf(target.getPkValue());
        String self = String.valueOf(source.getPkValue());
        // The commands pick the target (a change), then the source itself (no change), then two
        // data sources at once (refused), and finally reset, which clears the mapping.
        List<Object> shown = host(parsed("row data_source_entry 0\nop change_ds\npick " + other + "\nshow\nop change_ds\npick " + self
                + "\nshow\nop change_ds\npick " + self + " " + other + "\nshow\nop reset_ds\nshow\n"), "form", "isc_source_convert");
        assertEquals(other, at(shown.get(0), "fields", "data_source_entry", "0", "tar_pk"));
        assertEquals("TAR" + tag, at(shown.get(0), "fields", "data_source_entry", "0", "tar_number"));
        assertEquals("目标", at(shown.get(0), "fields", "data_source_entry", "0", "tar_name"));
        assertTrue(((List<?>) at(shown.get(1), "notifications")).contains("tip: 数据源未发生变化。"));
        assertTrue(((List<?>) at(shown.get(2), "notifications")).contains("error: 仅能选择一行数据源进行切换"));
        assertNull(at(shown.get(3), "fields", "data_source_entry", "0", "tar_pk"));
    }

    @Test
    void convertChecksModeAndMappingThenConverts() {
        // The commands try convert with no mode, then with "cover" (not converted, as no data
        // source mapping is set), then with "copy", which converts.
        List<Object> shown = host(parsed("op convert\nshow\nset mode \"cover\"\nop convert\nshow\nset mode \"copy\"\nop convert\nclose\nshow\n"),
                "form", "isc_source_convert");
        assertTrue(((List<?>) at(shown.get(0), "notifications")).contains("tip: 请选择转换模式"));
        assertTrue(((List<?>) at(shown.get(1), "notifications")).contains("tip: 没有配置数据源映射关系，无需转换。"));
        assertEquals("CONVERTED", at(shown.get(2), "fields", "progress"));
        // Under "copy" with no mapping chosen, the row's target data source is the source itself.
        assertEquals(String.valueOf(source.getPkValue()), at(shown.get(2), "fields", "data_source_entry", "0", "tar_pk"));
        assertEquals("SUCCESS", at(shown.get(2), "fields", "ref_resources", "1", "ref_state"));

        List<Object> mapped = host(parsed("row data_source_entry 0\nop change_ds\npick " + target.getPkValue()
                + "\nset mode \"cover\"\nop convert\nclose\nshow\nrow ref_resources 0\nshow\nop ref_res_diff_comp\nshow\n"), "form", "isc_source_convert");
        assertEquals("CONVERTED", at(mapped.get(0), "fields", "progress"));
        // A converted row without an error hides the stack trace button and shows the diff
        // comparison button.
        assertEquals(false, at(mapped.get(1), "visible", "btn_ref_res_stacktrace"));
        assertEquals(true, at(mapped.get(1), "visible", "btn_ref_res_diff_comp"));
        // The diff comparison opens with the source data source's number on the left and the
        // target's on the right.
        assertEquals("SRC" + tag, at(mapped.get(2), "params", "left", "number"));
        assertEquals("TAR" + tag, at(mapped.get(2), "params", "right", "number"));
    }

    @Test
    void failedRowShowsItsStackTrace() {
        host(parsed(""), "form", "isc_source_convert");
        Object id = billId();
        // Changing the stored type of the resource content at fseq 2 from "Table" to "Bogus" makes
        // that row fail on conversion. The bill is then reopened by id, passed as Host's third
        // argument.
        Fixtures.update("UPDATE T_ISCB_DTS_CONV_RRS2 SET fcontent = REPLACE(fcontent, '\"Table\"', '\"Bogus\"') WHERE fid = ? AND fseq = 2", id);
        List<Object> shown = host("row data_source_entry 0\nop change_ds\npick " + target.getPkValue()
                + "\nset mode \"cover\"\nop convert\nclose\nrow ref_resources 1\nshow\nop view_ref_res_error\nshow\n",
                "form", "isc_source_convert", String.valueOf(id));
        assertEquals(true, at(shown.get(0), "visible", "btn_ref_res_stacktrace"));
        assertEquals("错误信息", at(shown.get(1), "caption"));
        // The error form's info carries the stack trace, which names IllegalArgumentException.
        assertTrue(((String) at(shown.get(1), "params", "info")).contains("IllegalArgumentException"));
    }

    @Test
    void generatedFilesHoldTheConvertedLines() throws Exception {
        // Marking both data sources with $isref true makes them reference lines in the uploaded
        // file, ahead of the schema line from fileA.
        String ds = dts(source).replace("\"$isref\":false", "\"$isref\":true");
        Path both = file("both", ds + dts(target).replace("\"$isref\":false", "\"$isref\":true") + Files.readString(fileA));
        List<Object> shown = host("upload " + both + "\nop save\nop parse\nclose\nrow data_source_entry 0\nop change_ds\npick " + target.getPkValue()
                + "\nset mode \"copy\"\nop convert\nclose\nop generate_file\nshow\n", "form", "isc_source_convert");
        List<String> urls = at(shown.get(0), "urls");
        assertEquals(1, urls.size());
        // A single converted file comes back as one download, named with an encoded prefix
        // followed by the uploaded file's name.
        assertTrue(urls.get(0).endsWith("%E6%96%B0_both.dts"));
        String content = new String(new URL(urls.get(0)).openStream().readAllBytes(), StandardCharsets.UTF_8);
        String[] lines = content.split("\n");
        // The output keeps two lines: the target data source as a reference, then the schema
        // regrouped under the target.
        assertEquals(2, lines.length);
        assertTrue(lines[0].contains("\"number\":\"TAR" + tag + "\"") && lines[0].contains("\"$isref\":true"));
        assertTrue(lines[1].contains("\"group_id\":" + target.getPkValue()) && lines[1].contains("\"$isref\":false"));

        // Four uploaded files are generated as a single zip holding one entry per file.
        List<Object> zipped = host("upload " + fileA + "\nupload " + fileB + "\nupload " + file("c", Files.readString(fileA)) + "\nupload "
                + file("d", Files.readString(fileB)) + "\nop save\nop parse\nclose\nset mode \"copy\"\nop convert\nclose\nop generate_file\nshow\n",
                "form", "isc_source_convert");
        List<String> zip = at(zipped.get(0), "urls");
        assertEquals(1, zip.size());
        try (ZipInputStream in = new ZipInputStream(new URL(zip.get(0)).openStream())) {
            int entries = 0;
            while (in.getNextEntry() != null) {
                entries++;
            }
            assertEquals(4, entries);
        }

        // Starts the conversion as a background job without the form, so the loop below polls
        // every 20 ms until no job owned by the new bill is left, and only then generates from the
        // stored bill.
        DtsFileResourceUtil.startConvertResource("isc_data_source", List.of(source.getPkValue()), Map.of(), Map.of("mode", "copy"));
        Object id = billId();
        while (!kd.isc.iscb.platform.core.job.JobEngine.getJobsWithOwnerId((Long) id).isEmpty()) {
            Thread.sleep(20);
        }
        List<Object> fromDb = host("op generate_file\nshow\n", "form", "isc_source_convert", String.valueOf(id));
        assertEquals(1, ((List<?>) at(fromDb.get(0), "urls")).size());
    }

    @Test
    void resetTraceHidesTheDataSourceList() {
        // Choosing reset_trace hides the data source list, and switching back to copy shows it
        // again.
        List<Object> shown = host("set mode \"reset_trace\"\nshow\nset mode \"copy\"\nshow\n", "form", "isc_source_convert");
        assertEquals(false, at(shown.get(0), "visible", "data_source_entry_flex"));
        assertEquals(true, at(shown.get(1), "visible", "data_source_entry_flex"));
    }
}
