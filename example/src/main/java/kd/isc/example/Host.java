/*
 * Command-line entry point for driving platform code directly, in one of three modes picked by the
 * first argument. "call" finds a service or class and invokes a public method whose JSON arguments
 * convert to its parameter types. "form" or "list" opens a form and then runs one command per line
 * from the input stream. "conn" runs a script function on a stored connection. Results are printed
 * as JSON and run turns the outcome into an exit code: 0 on success, 1 on an exception, 2 on bad
 * usage.
 */
package kd.isc.example;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.module.SimpleModule;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.FormView;
import kd.bos.list.ListShowParameter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.platform.core.cache.data.ConnectionConfig;
import kd.isc.iscb.platform.core.connector.ConnectionManager;
import kd.isc.iscb.platform.core.connector.ConnectionWrapper;
import kd.isc.iscb.platform.core.job.JobEngine;
import kd.isc.iscb.platform.core.job.JobInfo;
import kd.isc.iscb.platform.core.util.DynamicObjectUtil;
import kd.isc.iscb.util.script.Script;
import kd.isc.iscb.util.script.core.NativeFunction;
import kd.isc.iscb.util.misc.Json;
import kd.isc.iscb.util.misc.StringUtil;

/**
 * The start: does the host's part for the plug-ins (see README).
 */
public class Host {
    /**
     * Reads any field, whatever its visibility, and turns a JSON object holding id and $entityname
     * into a DynamicObject by loading that record, so a method argument can refer to stored data
     * by reference.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper().setVisibility(PropertyAccessor.FIELD, Visibility.ANY)
            .registerModule(new SimpleModule().addDeserializer(DynamicObject.class, new JsonDeserializer<DynamicObject>() {
                @Override
                public DynamicObject deserialize(JsonParser p, DeserializationContext ctx) throws java.io.IOException {
                    // The whole JSON object is read as a map, and only its id and $entityname
                    // entries are used.
                    Map<?, ?> ref = p.readValueAs(Map.class);
                    return BusinessDataServiceHelper.loadSingle(ref.get("id"), (String) ref.get("$entityname"));
                }
            }));

    /**
     * Service lookups tried in this order by lookup; the first one that does not throw
     * IllegalArgumentException supplies the target.
     */
    private static final List<Function<String, Object>> FACTORIES = Arrays.asList(
            kd.isc.iscb.servicehelper.ServiceFactory::getService,
            kd.isc.iscb.cic.servicehelper.ServiceFactory::getService,
            kd.isc.iscx.servicehelper.ServiceFactory::getService,
            kd.isc.dbc.servicehelper.ServiceFactory::getService);

    /**
     * Exits the JVM only for a nonzero code, so a successful run ends normally.
     */
    public static void main(String[] args) {
        int code = run(args, System.in, System.out);
        if (code != 0) {
            System.exit(code);
        }
    }

    /**
     * The first branch whose command word and argument count both match is taken; for example
     * "call svc" has only two arguments and falls through to the usage text, which returns 2.
     */
    public static int run(String[] args, InputStream in, PrintStream out) {
        try {
            if (args.length >= 3 && "call".equals(args[0])) {
                // Arguments after the method name are passed on as JSON strings, one per
                // parameter.
                out.println(Json.toString(printable(call(args[1], args[2], Arrays.copyOfRange(args, 3, args.length)))));
                return 0;
            }
            if (args.length >= 2 && ("form".equals(args[0]) || "list".equals(args[0]))) {
                return form(args, in, out);
            }
            if (args.length >= 3 && "conn".equals(args[0])) {
                out.println(Json.toString(conn(args[1], args[2], Arrays.copyOfRange(args, 3, args.length))));
                return 0;
            }
            out.println("usage: call <service> <method> [json-arg ...] | form <formId> [pk] | list <formId>"
                    + " | conn <connection number> <function> [json-arg ...]");
            return 2;
        } catch (Exception e) {
            // Any exception from the three modes is printed rather than thrown, and control falls
            // through to return 1.
            out.println(error(e));
        }
        return 1;
    }

    private static String error(Exception e) {
        // Reflective calls wrap the invoked method's own exception, so one level is unwrapped to
        // report the real cause.
        return "error: " + StringUtil.getCascadeMessage(e instanceof InvocationTargetException ? e.getCause() : e);
    }

    /**
     * Converts a DynamicObject, or an array of them, into maps so Json.toString can print them;
     * any other value is returned unchanged.
     */
    private static Object printable(Object result) {
        if (result instanceof DynamicObject) {
            return DynamicObjectUtil.object2Map((DynamicObject) result);
        }
        if (result instanceof DynamicObject[]) {
            List<Object> list = new ArrayList<>();
            for (DynamicObject obj : (DynamicObject[]) result) {
                list.add(printable(obj));
            }
            return list;
        }
        return result;
    }

    /**
     * Opens the bill form or list, then acts on the top open form line by line; a failing line
     * prints its error and the next one goes on.
     */
    static int form(String[] args, InputStream in, PrintStream out) throws java.io.IOException {
        // Any forms left open from earlier are closed first, so FormView.top refers only to forms
        // opened by this run.
        FormView.closeAll();
        FormShowParameter parameter;
        if ("list".equals(args[0])) {
            parameter = new ListShowParameter();
        } else {
            BillShowParameter bill = new BillShowParameter();
            // A third argument is taken as a primary key and opens that bill for editing; without
            // it a new bill is opened.
            bill.setStatus(args.length > 2 ? OperationStatus.EDIT : OperationStatus.ADDNEW);
            bill.setPkId(args.length > 2 ? args[2] : null);
            parameter = bill;
        }
        parameter.setFormId(args[1]);
        FormView.open(parameter);
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
        // Reads commands until end of input. Each line is split into a command word and the rest
        // of the line, which is kept whole.
        for (String line = reader.readLine(); line != null; line = reader.readLine()) {
            String[] words = line.trim().split("\\s+", 2);
            String rest = words.length > 1 ? words[1] : "";
            // The top form is read again for every line, because commands such as op, pick or
            // close can open or close forms.
            FormView view = FormView.top();
            try {
                if (view == null) {
                    throw new IllegalStateException("no form is open");
                }
                switch (words[0]) {
                    case "op":
                        view.operate(rest);
                        break;
                    case "set":
                        String[] set = rest.split("\\s+");
                        // Takes a field key, a JSON value and an optional row index, with -1 when
                        // no index is given. The line is split on whitespace, so the JSON value
                        // must not contain spaces, and a string value needs its quotes, e.g. set
                        // name "abc" 0.
                        view.setValue(set[0], Json.toObject(set[1]), set.length > 2 ? Integer.parseInt(set[2]) : -1);
                        break;
                    case "row":
                        String[] row = rest.split("\\s+");
                        view.rowClick(row[0], Integer.parseInt(row[1]));
                        break;
                    case "upload":
                        Path file = Paths.get(rest);
                        // The file is sent under its last path segment, so "data/in.xlsx" uploads
                        // as in.xlsx with the file's full contents.
                        view.upload(file.getFileName().toString(), Files.readAllBytes(file));
                        break;
                    case "pick":
                        view.pick(Arrays.asList(rest.split("\\s+")));
                        break;
                    case "close":
                        // Before closing, waits for the form's job, if there is one, to stop
                        // running. It polls every 20 ms and then prints the job's state and its
                        // message on one line.
                        JobInfo ended = job(view);
                        while (ended != null && ended.isRunning()) {
                            Thread.sleep(20);
                        }
                        if (ended != null) {
                            out.println("job: " + ended.getState() + " " + String.valueOf(ended.getMessage()).replaceAll("\\s*\\n\\s*", " "));
                        }
                        // The rest of the line is parsed as JSON and passed to close.
                        view.close(Json.toObject(rest));
                        break;
                    case "cancel":
                        JobInfo running = job(view);
                        if (running == null) {
                            // Cancel needs a form that was opened with a jobId parameter, such as
                            // the progress form from FormOpener.reopenJob.
                            throw new IllegalStateException(view.getFormShowParameter().getFormId() + " shows no job");
                        }
                        JobEngine.cancel(running.getId());
                        break;
                    case "show":
                        Map<String, Object> shown = view.describe();
                        JobInfo info = job(view);
                        if (info != null && info.isRunning()) {
                            // The progress description is added only while the job runs, so a
                            // finished job shows only the form's own description.
                            shown.put("job", info.getState() + " " + info.getJob().getRealtimeProgress().getDescription());
                        }
                        out.println(Json.toString(shown));
                        break;
                    // A blank line splits to a single empty word and is skipped.
                    case "":
                        break;
                    default:
                        throw new IllegalArgumentException("unknown command " + words[0]);
                }
            } catch (Exception e) {
                // A failing line prints its error and does not end the loop, so the exit code is 0
                // whenever the input is read to its end.
                out.println(error(e));
            }
        }
        return 0;
    }

    private static JobInfo job(FormView view) {
        // The jobId custom parameter is expected to hold a Long, as FormOpener.reopenJob stores
        // it.
        Object jobId = view.getFormShowParameter().getCustomParam("jobId");
        return jobId == null ? null : JobEngine.get((Long) jobId);
    }

    static Object conn(String number, String function, String[] jsonArgs) {
        // The connection is chosen by config number; its id is then used to open it.
        DynamicObject cfg = ConnectionConfig.getByNumber(number);
        if (cfg == null) {
            throw new IllegalArgumentException("no connection config " + number);
        }
        // try-with-resources closes the connection once the function returns or throws.
        try (ConnectionWrapper cn = ConnectionManager.getConnection((Long) cfg.getPkValue())) {
            NativeFunction f = Script.getFunction(function);
            if (f == null) {
                throw new IllegalArgumentException("no function " + function);
            }
            // The open connection goes first and the decoded JSON arguments follow, so "conn c1 f
            // 1 2" calls f with the connection, 1 and 2.
            Object[] args = new Object[jsonArgs.length + 1];
            args[0] = cn;
            for (int i = 0; i < jsonArgs.length; i++) {
                args[i + 1] = Json.toObject(jsonArgs[i]);
            }
            return f.call(null, args);
        }
    }

    static Object call(String service, String methodName, String[] jsonArgs) throws Exception {
        Object target = lookup(service);
        Class<?> type = target instanceof Class ? (Class<?>) target : target.getClass();
        // Reported when no public method has this name and number of parameters; otherwise it is
        // replaced by the most recent conversion error.
        Exception last = new NoSuchMethodException(type.getName() + "." + methodName + " with " + jsonArgs.length + " arguments");
        // getMethods returns methods in no set order, so among overloads with the same arity the
        // one tried first is not fixed. The first whose arguments all convert is invoked.
        for (Method m : type.getMethods()) {
            if (!m.getName().equals(methodName) || m.getParameterCount() != jsonArgs.length) {
                continue;
            }
            Object[] values;
            try {
                values = convert(m, jsonArgs);
            } catch (IllegalArgumentException | java.io.IOException e) {
                last = e;
                continue;
            }
            boolean isStatic = Modifier.isStatic(m.getModifiers());
            // An instance method runs on the service object, or on a singleton when the target is
            // a class.
            return m.invoke(isStatic ? null : instance(target), values);
        }
        throw last;
    }

    /**
     * A service name that none of the factories knows is tried as a class name. If that also
     * fails, the last factory's IllegalArgumentException is thrown, not the
     * ClassNotFoundException.
     */
    private static Object lookup(String service) {
        IllegalArgumentException unknown = null;
        for (Function<String, Object> factory : FACTORIES) {
            try {
                return factory.apply(service);
            } catch (IllegalArgumentException e) {
                unknown = e;
            }
        }
        try {
            return Class.forName(service);
        } catch (ClassNotFoundException e) {
            throw unknown;
        }
    }

    private static Object instance(Object target) {
        return target instanceof Class ? TypesContainer.getOrRegisterSingletonInstance(((Class<?>) target).getName()) : target;
    }

    private static Object[] convert(Method m, String[] jsonArgs) throws java.io.IOException {
        List<Object> values = new ArrayList<>();
        for (int i = 0; i < jsonArgs.length; i++) {
            // Each JSON string is read as the method's generic parameter type, so a List<Long>
            // parameter receives Long elements and a DynamicObject parameter is loaded through the
            // deserializer registered on MAPPER.
            values.add(MAPPER.readValue(jsonArgs[i], MAPPER.constructType(m.getGenericParameterTypes()[i])));
        }
        return values.toArray();
    }
}
