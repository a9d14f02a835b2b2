/*
 * Returns, for a date given to Hive, the last working day of the month before it, taken from
 * calendar rows in ORC files. When that previous month is December, it returns the 31st without
 * consulting the rows. The lookup directory is chosen on the first row as in PrevBsnDay: from the
 * optional second argument, or else from the default file system's host. The newest loc1, loc2 or
 * snp subdirectory there is read. Loading builds a map from a yyyy-MM month key to the working-day
 * row with the greatest date in that month, and the map is kept for all later rows. A second
 * loader builds the same kind of map from a text file, found locally or in the Hive session's
 * downloaded resources.
 */
package ru.teltarel.datalake.hive.udf.ver_0_1_3;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.time.LocalDate;
import java.time.Period;
import java.time.format.DateTimeFormatter;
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

/**
 * UDF to return the last working day of the month preceding the given date.
 * For a preceding December the 31st is returned.
 */
public class PrevLastWorkDay extends GenericUDF {

  private transient ObjectInspectorConverters.Converter inputConverter;
  private StringObjectInspector fileInspector;
  private final Text output = new Text();
  private transient Configuration conf = new Configuration();
  /**
   * Keyed by yyyy-MM; each value is that month's latest working day. It is filled once, on the
   * first non-null input, and never reloaded.
   */
  private Map<String, NsiMsrRecord> lookup;
  /**
   * Parses the converted input date; the second formatter turns the previous month into its map
   * key.
   */
  private transient DateTimeFormatter yyyyMMddformatter = DateTimeFormatter.ofPattern("yyyy-MM-dd");
  private transient DateTimeFormatter yyyyMMformatter = DateTimeFormatter.ofPattern("yyyy-MM");

  private static final String NCI_MSR_PATH_PROD = "hdfs://dlake.example/data/hist/cdwh_etl/nci_msr_prd/";
  private static final String NCI_MSR_PATH_CERT = "hdfs://dlake-cert.example/data/hist/cdwh_etl/nci_msr_prd/";
  private static final String NCI_MSR_PATH_TEST = "hdfs://dlake-test.example/data/hist/cdwh/nci_msr_prd/";
  @Override
  public ObjectInspector initialize(ObjectInspector[] args) throws UDFArgumentException {

    checkArgsSize(args, 1, 2);
    checkArgPrimitive(args, 0);
    PrimitiveObjectInspector.PrimitiveCategory inputType = ((PrimitiveObjectInspector) args[0]).getPrimitiveCategory();
    switch (inputType) {
      case VOID:
      case DATE:
      case STRING:
      case VARCHAR:
      case CHAR:
        inputConverter = ObjectInspectorConverters.getConverter(args[0],
                PrimitiveObjectInspectorFactory.writableDateObjectInspector);
        if (args.length == 2) {
          // The second argument must have a string inspector; any other kind fails this cast.
          fileInspector = (StringObjectInspector) args[1];
        }
        break;
      default:
        throw new UDFArgumentTypeException(0, String.format("%s only takes DATE/STRING types, got %s", getFuncName(),
                inputType));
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
    // A value the converter cannot turn into a date comes back null and gives a null result.
    if (in_date == null) {
      return null;
    }

    // Only the first row with a date loads the map, and the second argument is read just then, so
    // its value on later rows has no effect.
    if (lookup == null) {
      if (args.length == 2) {
        initHdfsLookup(fileInspector.getPrimitiveJavaObject(args[1].get()));
      } else if (args.length == 1) {
        // pick the lookup location by the default file system's host
        URI uri = FileSystem.getDefaultUri(conf);
        // a default file system with no host, such as file:///, names no cluster
        String host = uri.getHost() == null ? "" : uri.getHost();
        // The test and cert checks must come first, since their hosts also contain dlake; a host
        // matching none leaves the map null and every result null.
        if (host.contains("dlake-test")){
          initHdfsLookup(NCI_MSR_PATH_TEST);
        } else if (host.contains("dlake-cert")){
          initHdfsLookup(NCI_MSR_PATH_CERT);
        } else if (host.contains("dlake")){
          initHdfsLookup(NCI_MSR_PATH_PROD);
        }
      }
    }
    if (lookup != null) {
      // Requires the converted date's string form to be exactly yyyy-MM-dd.
      LocalDate date = LocalDate.parse(in_date.toString(), yyyyMMddformatter);
      // Only the year and month of the result are used, so the day clamping done by LocalDate (day
      // 31 minus a month in a shorter month) does not matter; a January input moves to December of
      // the year before.
      LocalDate prevDate = date.minus(Period.ofMonths(1));
      String dateKey = prevDate.format(yyyyMMformatter);
      // A December key is answered directly as its 31st, even with no December rows in the map;
      // for example, any January input gives the previous year's 12-31.
      if(dateKey.endsWith("-12")) {
        output.set(dateKey + "-31");
        return output;
      } else if (lookup.containsKey(dateKey)) {
        output.set(lookup.get(dateKey).eff_dt);
        return output;
      }
    }
    return null;
  }

  private void initHdfsLookup(String lookupFile) throws HiveException {
    try {
      // 1. Find folder with latest partition
      Path filePath = new Path(lookupFile);
      FileSystem fs = FileSystem.get(filePath.toUri(),conf);
      FileStatus workingDir = fs.getFileStatus(filePath);

      if (!workingDir.isDirectory()) {
        throw new HiveException("lookup file must be a directory");
      }
      // Because the search starts at zero, an entry with modification time 0 is never chosen, and
      // ties keep the first listed entry.
      long modTime = 0;
      String locationWithMaxModTime = "";
      FileStatus[] nested = fs.listStatus(workingDir.getPath());
      for (FileStatus f : nested) {
        String name = f.getPath().getName();

        if (name.endsWith("loc1") ||  name.endsWith("loc2") || name.endsWith("snp")) {
          long md = f.getModificationTime();
          if (md > modTime) {
            modTime = md;
            locationWithMaxModTime = name;
          }
        }
      }
      // Thrown when no entry ends with loc1, loc2 or snp; one such entry is enough.
      if (locationWithMaxModTime.isEmpty()) throw new HiveException("directory must contains loc1 and loc2 subdirectories");

      initMapByDirectoryORC (filePath.suffix("/" + locationWithMaxModTime), fs);
    } catch( Exception e ) {
      // Every failure, including the checks above, is rethrown as a HiveException whose message
      // holds the original exception text and the path.
      throw new HiveException( e + ": when attempting to access: " + lookupFile );
    }
  }

  /**
   * Fills the map from a text file instead of ORC. Try-with-resources closes the stream, and any
   * failure is rethrown with the file name.
   */
  private void initCacheLookup(String lookupFile) throws HiveException {
    try (InputStream in = new FileInputStream(getLookupFile(lookupFile))) {
      initMap(in);
    } catch( Exception e ) {
      throw new HiveException( e + ": when attempting to access: " + lookupFile );
    }
  }

  /**
   * A name that does not exist as given is resolved inside the Hive session's downloaded resources
   * directory, which needs an active session; the returned file may still not exist.
   */
  protected File getLookupFile(String lookupFile) {
    File f = new File(lookupFile);
    if (!f.exists()) {
      File resourceDir = new File(SessionState.get().getConf().getVar(HiveConf.ConfVars.DOWNLOADED_RESOURCES_DIR));
      f = new File(resourceDir, lookupFile);
    }
    return f;
  }

  protected void initMap(InputStream in) throws IOException {
    // Unlike the ORC loader, this replaces any existing map.
    lookup = new HashMap<String, NsiMsrRecord>();

    BufferedReader br = new BufferedReader(new InputStreamReader(in));
    String line = "";
    NsiMsrRecord rec;
    while (line != null) {
      line = br.readLine();
      // Each line is split into fields by the record's own constructor.
      rec = new NsiMsrRecord(line);
      if (rec.co_hol_f.equals("0")) {   // work day
        // Months key on the first seven characters, yyyy-MM, and for each month the latest eff_dt
        // wins by string comparison.
        String effDateKey = rec.eff_dt.substring(0,7);
        if (lookup.containsKey(effDateKey)) {
          NsiMsrRecord maxDate = lookup.get(effDateKey);
          if (rec.eff_dt.compareTo(maxDate.eff_dt) > 0) {   // working date suits better (here last working day)
            lookup.put(effDateKey, rec);
          }
        } else {
          lookup.put(effDateKey, rec);
        }
      }
    }
    br.close();
  }

  protected void initMapByDirectoryORC(Path dirPath, FileSystem fs) throws IOException {
    if (lookup == null) {
      // The map is created only if absent, so rows from every ORC file in the directory accumulate
      // in one map.
      lookup = new HashMap<String, NsiMsrRecord>();
    }

    NsiMsrRecord rec;
    FileStatus[] files = fs.listStatus(dirPath);
    for (FileStatus file : files) {
      if (file.isFile() && file.getPath().getName().endsWith("orc")) {
        Reader reader = OrcFile.createReader(file.getPath(), OrcFile.readerOptions(conf));
        RecordReader records = reader.rows();
        Object row = null;
        try {
          while (records.hasNext()) {
            row = records.next(row);
            // fields are taken from the row's string form by position
            String[] fields = row.toString().replaceAll("(\\{|\\})","").split(",");
            String eff_dt = fields[3].trim();
            String cdr_yr = fields[7].trim();
            String cdr_mo = fields[9].trim();
            String co_hol_f = fields[32].trim();
            rec = new NsiMsrRecord(eff_dt, cdr_yr, cdr_mo, co_hol_f);

            if (rec.co_hol_f.equals("0")) {  // work day
              String effDateKey = rec.eff_dt.substring(0,7);
              if (lookup.containsKey(effDateKey)) {
                NsiMsrRecord maxDate = lookup.get(effDateKey);
                // String order of yyyy-MM-dd values is date order, and an equal date keeps the
                // earlier-read row; with the 27th stored, a row for the 30th replaces it, and a
                // later row for the 28th does not.
                if (rec.eff_dt.compareTo(maxDate.eff_dt) > 0) {   // keep the latest working day of the month
                  lookup.put(effDateKey, rec);
                }
              } else {
                lookup.put(effDateKey, rec);
              }
            }
          }
        } finally {
          // Closed even when reading a row fails.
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
