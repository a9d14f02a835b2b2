/*
 * Returns, for an input date, the latest effective date in that date's month whose co_hol_f flag
 * is "0". That date is read from a calendar table stored as ORC files on HDFS. On the first
 * non-null row, evaluate builds an in-memory map keyed by "yyyy-MM". The table directory is either
 * given as the second argument or chosen from the host of the default file system. initHdfsLookup
 * picks the newest matching subdirectory and hands it to initMapByDirectoryORC, which fills the
 * map. Later rows only read the map. December always yields day 31, without using the map.
 */
package ru.teltarel.datalake.hive.udf.ver_0_1_3;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.util.HashMap;
import java.util.Map;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hive.conf.HiveConf;
import org.apache.hadoop.hive.ql.exec.UDFArgumentException;
import org.apache.hadoop.hive.ql.exec.UDFArgumentTypeException;
import org.apache.hadoop.hive.ql.io.orc.OrcFile;
import org.apache.hadoop.hive.ql.io.orc.Reader;
import org.apache.hadoop.hive.ql.io.orc.RecordReader;
import org.apache.hadoop.hive.ql.metadata.HiveException;
import org.apache.hadoop.hive.ql.session.SessionState;
import org.apache.hadoop.hive.ql.udf.generic.GenericUDF;
import org.apache.hadoop.hive.serde2.objectinspector.ObjectInspector;
import org.apache.hadoop.hive.serde2.objectinspector.ObjectInspectorConverters;
import org.apache.hadoop.hive.serde2.objectinspector.PrimitiveObjectInspector;
import org.apache.hadoop.hive.serde2.objectinspector.primitive.PrimitiveObjectInspectorFactory;
import org.apache.hadoop.hive.serde2.objectinspector.primitive.StringObjectInspector;
import org.apache.hadoop.io.Text;

import ru.teltarel.datalake.hive.udf.ver_0_1_3.entities.NsiMsrRecord;

public class LastWorkDay extends GenericUDF {
    /**
     * Converts the first argument to a DateWritableV2 so its text form starts with "yyyy-MM".
     */
    private transient ObjectInspectorConverters.Converter inputConverter;
    /**
     * Reads the directory path from the second argument; set only when two arguments are given.
     */
    private StringObjectInspector fileInspector;
    private final Text output = new Text();
    private transient Configuration conf = new Configuration();
    /**
     * Stays null until the first evaluate that builds it; it maps a "yyyy-MM" key to the record
     * with the greatest eff_dt in that month.
     */
    private Map<String, NsiMsrRecord> lookup;
    /**
     * These three directories are used only when no path argument is given; evaluate picks one by
     * the default file system host.
     */
    private static final String NCI_MSR_PATH_PROD = "hdfs://lake.example/lake/hist/cdwh_etl/nci_msr_prd/";
    private static final String NCI_MSR_PATH_CERT = "hdfs://lakecert.example/lake/hist/cdwh_etl/nci_msr_prd/";
    private static final String NCI_MSR_PATH_TEST = "hdfs://laketest.example/lake/hist/cdwh/nci_msr_prd/";

    @Override
    public ObjectInspector initialize(ObjectInspector[] args) throws
            UDFArgumentException {

        checkArgsSize(args, 1, 2);

        checkArgPrimitive(args, 0);

        PrimitiveObjectInspector argOI =
                (PrimitiveObjectInspector) args[0];

        PrimitiveObjectInspector.PrimitiveCategory inputType =
                argOI.getPrimitiveCategory();

        switch (inputType) {
            case VOID:
            case DATE:
            case STRING:
            case VARCHAR:
            case CHAR:
                inputConverter = ObjectInspectorConverters.getConverter(args[0],
                        PrimitiveObjectInspectorFactory.writableDateObjectInspector);
                // The second argument is read later, in evaluate, because its value is only known
                // per row.
                if (args.length == 2) {
                    fileInspector = (StringObjectInspector) args[1];
                }
                break;
            default:
                throw new UDFArgumentTypeException(0, String.format(
                        "%s only takes DATE/STRING types, got %s",
                        getFuncName(), inputType));
        }

        return PrimitiveObjectInspectorFactory.writableStringObjectInspector;

    }


    @Override
    public Object evaluate(DeferredObject[] args) throws HiveException {

        Object in_date = args[0].get();

        if (in_date == null) {
            return null;
        }

        in_date = inputConverter.convert(in_date);

        if (in_date == null) {
            return null;
        }

        // The map is built once per instance, on the first row with a non-null date; later rows
        // reuse it.
        if (lookup == null) {
            if (args.length == 2) {
                initHdfsLookup(fileInspector
                        .getPrimitiveJavaObject(args[1].get()));
            } else if (args.length == 1) {
                // pick the lookup location by the cluster of the default file system
                URI uri = FileSystem.getDefaultUri(conf);
                // a default file system with no host, such as file:///, names no cluster
                String host = uri.getHost() == null ? "" : uri.getHost();
                // The longer host substrings are checked first, because any host containing them
                // also contains "lake". A host matching none of them leaves lookup null, so every
                // row returns NULL and this check repeats.
                if (host.contains("laketest")) {
                    initHdfsLookup(NCI_MSR_PATH_TEST);
                } else if (host.contains("lakecert")) {
                    initHdfsLookup(NCI_MSR_PATH_CERT);
                } else if (host.contains("lake")) {
                    initHdfsLookup(NCI_MSR_PATH_PROD);
                }
            }
        }

        if (lookup != null) {
            // For example, a date of 2023-05-17 gives the key "2023-05".
            String dateKey = in_date.toString().substring(0, 7);
            // December is answered as day 31 of the same year, whatever the map holds.
            if (dateKey.endsWith("-12")) {
                output.set(dateKey + "-31");
                return output;
            }
            // A month with no record flagged "0" gives NULL.
            if (lookup.containsKey(dateKey)) {
                output.set(lookup.get(dateKey).eff_dt);
                return output;
            } else {
                return null;
            }
        } else {
            return null;
        }
    }

    /**
     * The path must be a directory. Among its children whose names end in loc1, loc2 or snp, the
     * one with the strictly latest modification time wins; on a tie, the first one listed is kept.
     * Any failure, including the HiveExceptions thrown here, is wrapped in a HiveException that
     * names the path.
     */
    private void initHdfsLookup (String lookupFile) throws HiveException {
        try {
            Path filePath = new Path(lookupFile);
            FileSystem fs = FileSystem.get(filePath.toUri(),conf);
            FileStatus workingDir = fs.getFileStatus(filePath);
            if (!workingDir.isDirectory()) {
                throw new HiveException("lookup file must be a directory");
            } else {
                long modTime = 0;
                String locationWithMaxModTime = "";
                FileStatus[] nested = fs.listStatus(workingDir.getPath());
                for (FileStatus f: nested) {
                    String name = f.getPath().getName();
                    if (name.endsWith("loc1") || name.endsWith("loc2") || name.endsWith("snp")) {
                        long md = f.getModificationTime();
                        if (md > modTime) {
                            modTime = md;
                            locationWithMaxModTime = name;
                        }
                    }
                }
                // No child matched the name suffixes, so there is nothing to load.
                if (locationWithMaxModTime.isEmpty()) {
                    throw new HiveException("directory must contains loc1 and loc2 subdirectories");
                }
                // The chosen child's name is appended to the given path, and that subdirectory is
                // loaded.
                initMapByDirectoryORC(filePath.suffix("/" + locationWithMaxModTime), fs);
            }
        } catch(Exception e) {
            throw new HiveException(e + ": when attempting to access: " + lookupFile);
        }
    }

    /**
     * Reads a local or session-downloaded text file through getLookupFile and builds the map from
     * its lines with initMap.
     */
    private void initCacheLookup (String lookupFile) throws HiveException {
        try (InputStream in = new FileInputStream(getLookupFile(lookupFile))) {
            initMap(in);
        } catch(Exception e) {
            throw new HiveException(e + ": when attempting to access: " + lookupFile);
        }
    }

    /**
     * Returns the path as given if it exists. Otherwise it resolves the name inside the session's
     * downloaded-resources directory, which needs an active SessionState.
     */
    protected File getLookupFile(String lookupFile) {
        // check if lookupFile exists as given
        File f = new File(lookupFile);
        if (!f.exists()) {
            // otherwise look in the downloaded resources directory
            File resourceDir = new File(SessionState.get().getConf().getVar(HiveConf.ConfVars.DOWNLOADED_RESOURCES_DIR));
            f = new File(resourceDir, lookupFile);
        }
        return f;
    }

    /**
     * Replaces the map with a new one filled from text lines. The keep-latest rule is the same as
     * in initMapByDirectoryORC.
     */
    protected void initMap(InputStream in) throws IOException {
        lookup = new HashMap<>();
        // read the file
        BufferedReader br = new BufferedReader(new InputStreamReader(in));
        String line = "";
        while (line != null) {
            line = br.readLine();
            NsiMsrRecord rec = new NsiMsrRecord(line);
            // Only records flagged "0" are kept. For each month, the record whose eff_dt sorts
            // highest as a string replaces any earlier one.
            if (rec.co_hol_f.equals("0")) {
                String effDateKey = rec.eff_dt.substring(0,7);
                if (lookup.containsKey(effDateKey)) {
                    NsiMsrRecord maxDate = lookup.get(effDateKey);
                    if (rec.eff_dt.compareTo(maxDate.eff_dt) > 0) {
                        lookup.put(effDateKey, rec);
                    }
                } else {
                    lookup.put(effDateKey, rec);
                }
            }
        }
        br.close();
    }

    /**
     * Adds to the existing map instead of replacing it, reading every regular file in the
     * directory whose name ends in "orc".
     */
    protected void initMapByDirectoryORC(Path dirPath, FileSystem fs) throws IOException {
        if (lookup == null) {
            lookup = new HashMap<>();
        }
        FileStatus[] files = fs.listStatus(dirPath);
        for (FileStatus file : files) {
            if (file.isFile() && file.getPath().getName().endsWith("orc")) {
                Reader reader = OrcFile.createReader(file.getPath(), OrcFile.readerOptions(conf));
                RecordReader records = reader.rows();
                Object row = null;
                try {
                    while (records.hasNext()) {
                        row = records.next(row);
                        // The row's text form has its braces removed and is split on commas.
                        // Fields 3, 7, 9 and 32 are taken as eff_dt, cdr_yr, cdr_mo and co_hol_f.
                        String[] fields = row.toString().replaceAll("(\\{|\\})", "").split(",");
                        String eff_dt = fields[3].trim();
                        String cdr_yr = fields[7].trim();
                        String cdr_mo = fields[9].trim();
                        String co_hol_f = fields[32].trim();
                        NsiMsrRecord rec = new NsiMsrRecord(eff_dt, cdr_yr, cdr_mo, co_hol_f);
                        if (rec.co_hol_f.equals("0")) {
                            // For example, eff_dt "2023-05-30" is stored under "2023-05" unless
                            // that month already holds a record with a later eff_dt.
                            String effDateKey = rec.eff_dt.substring(0,7);
                            if (lookup.containsKey(effDateKey)) {
                                NsiMsrRecord maxDate = lookup.get(effDateKey);
                                if (rec.eff_dt.compareTo(maxDate.eff_dt) > 0) {
                                    lookup.put(effDateKey, rec);
                                }
                            } else {
                                lookup.put(effDateKey, rec);
                            }
                        }
                    }
                } finally {
                    // Each record reader is closed even when parsing a row throws.
                    records.close();
                }
            }
        }
    }

    @Override
    public String getDisplayString(String[] strings) {
        return getStandardDisplayString(getFuncName(), strings);
    }

}
