/*
 * Finds, for a date given to Hive, the nearest business day strictly before it, using calendar
 * rows read from ORC files. The first row with a date loads the data: the directory comes from the
 * optional second argument or, without it, from the default file system's host. The newest loc1,
 * loc2 or snp subdirectory is then read into a sorted map of business days keyed by yyyy-MM-dd.
 * That map stays on the instance, so later rows only do a sorted-key search. When no directory is
 * chosen or no earlier day exists, the result is null.
 */
package ru.teltarel.datalake.hive.udf.ver_0_1_3;

import java.io.IOException;
import java.net.URI;
import java.util.TreeMap;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hive.ql.exec.UDFArgumentException;
import org.apache.hadoop.hive.ql.exec.UDFArgumentTypeException;
import org.apache.hadoop.hive.ql.io.orc.OrcFile;
import org.apache.hadoop.hive.ql.io.orc.Reader;
import org.apache.hadoop.hive.ql.io.orc.RecordReader;
import org.apache.hadoop.hive.ql.metadata.HiveException;
import org.apache.hadoop.hive.ql.udf.generic.GenericUDF;
import org.apache.hadoop.hive.serde2.objectinspector.ObjectInspector;
import org.apache.hadoop.hive.serde2.objectinspector.ObjectInspectorConverters;
import org.apache.hadoop.hive.serde2.objectinspector.PrimitiveObjectInspector;
import org.apache.hadoop.hive.serde2.objectinspector.primitive.PrimitiveObjectInspectorFactory;
import org.apache.hadoop.hive.serde2.objectinspector.primitive.StringObjectInspector;
import org.apache.hadoop.io.Text;

import ru.teltarel.datalake.hive.udf.ver_0_1_3.entities.NsiMsrRecord;

/**
 * UDF to return the nearest business day before the given date, taken from the NCI_MSR orc files.
 */
public class PrevBsnDay extends GenericUDF {

  private transient ObjectInspectorConverters.Converter inputConverter;
  private StringObjectInspector fileInspector;
  private final Text output = new Text();
  private transient Configuration conf = new Configuration();
  /**
   * Sorted by date string so that lowerKey in evaluate finds the previous business day; it is
   * filled once, on the first non-null input, and never reloaded.
   */
  private TreeMap<String, NsiMsrRecord> lookup;

  private static final String NCI_MSR_PATH_PROD = "hdfs://dlake.example/data/hist/cdwh_etl/nci_msr_prd/";
  private static final String NCI_MSR_PATH_CERT = "hdfs://dlake-cert.example/data/hist/cdwh_etl/nci_msr_prd/";
  private static final String NCI_MSR_PATH_TEST = "hdfs://dlake-test.example/data/hist/cdwh/nci_msr_prd/";
  /**
   * A row is kept only when field 2 holds this period type id and field 32 holds this holiday
   * flag, which marks a working day.
   */
  private static final String DAY_RECORD_TYPE = "248";
  private static final String BUSINESS_DAY_SIGN = "0";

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

    // A value the converter cannot turn into a date comes back null and gives a null result.
    in_date = inputConverter.convert(in_date);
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
      // Keys are ten-character yyyy-MM-dd strings, so string order matches date order.
      String dateKey = in_date.toString().substring(0,10);
      // lowerKey returns the greatest stored day strictly below the input: with days 5 and 8
      // stored, input day 8 gives day 5 and input day 9 gives day 8.
      String lowerKey = lookup.lowerKey(dateKey);
      if(lowerKey != null && lookup.containsKey(lowerKey)) {

        output.set(lookup.get(lowerKey).eff_dt);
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

  protected void initMapByDirectoryORC(Path dirPath, FileSystem fs) throws IOException {
    // The map is created only if absent, so rows from every ORC file in the directory accumulate
    // in one map.
    if (lookup == null) {
      lookup = new TreeMap<String, NsiMsrRecord>();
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
            String msr_prd_tp_id = fields[2].trim();
            rec = new NsiMsrRecord(eff_dt, cdr_yr, cdr_mo, co_hol_f);

            if (rec.co_hol_f.equals(BUSINESS_DAY_SIGN) && msr_prd_tp_id.equals(DAY_RECORD_TYPE)) {  // work day
              String effDateKey = rec.eff_dt.substring(0,10);
              // When a day appears in several rows, the first one read is kept.
              if (!lookup.containsKey(effDateKey)) {
                lookup.put(effDateKey, rec);
              }

            }
          }
        } finally {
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
