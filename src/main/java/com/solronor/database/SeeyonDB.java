/*
 * Serves JSON files as read-only datasets that are read through a cursor. connect parses a file
 * holding a JSON array of objects and caches each element in resultMap under every one of its
 * top-level keys. open selects one cached element into httpResult and resets the cursor indexNum
 * to -1. next advances indexNum over the row array of the first key, and the ...ByIndex getters
 * read the current row by 1-based position in the key order of the row object. A separate
 * configuration path (setConnFileName, setConnObject, getConnURL) keeps named connection entries
 * in connObject, and reads must go connect, open, next, then the getters.
 */
package com.solronor.database;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.io.FileUtils;

public class SeeyonDB {

	/**
	 * Connection entries keyed by their "name" value; a later entry with the same name replaces
	 * the earlier one.
	 */
	public JSONObject connObject = new JSONObject();
	/**
	 * The dataset selected by open: each key maps to a JSON array of row objects. It starts empty,
	 * so every getter returns its default until open succeeds.
	 */
	public JSONObject httpResult = new JSONObject();
	public String connFileName;
	/**
	 * Zero-based position of the current row; -1 means before the first row, so next must be
	 * called once before any value getter.
	 */
	public int indexNum = -1;
	public long lastUpdateTime = 0;
	/**
	 * Set only when the data-file connect succeeds; it stays 0 otherwise.
	 */
	public long lastConnectTime = 0;
	/**
	 * Maps each top-level key to the whole array element containing it, so an element
	 * {"a":[...],"b":[...]} is stored twice and open("a") exposes both arrays.
	 */
	public Map<String,JSONObject> resultMap = new HashMap();

	/**
	 * Loads the connection list from a UTF-8 file holding a JSON array and registers each entry by
	 * name. connFileName and lastUpdateTime are assigned before reading, so they stay set even
	 * when reading or parsing fails and false is returned.
	 */
	public boolean setConnFileName(String fileName){
		try
		{
			connFileName = fileName;
			File jsonFile = new File(fileName);
			// File.lastModified gives 0 for a missing file; the FileInputStream below then throws
			// and the method returns false.
			lastUpdateTime = jsonFile.lastModified();
			FileInputStream fis = new FileInputStream(jsonFile);
			InputStreamReader inputStreamReader = new InputStreamReader(fis, "UTF-8");
			BufferedReader in = new BufferedReader(inputStreamReader);
			StringBuffer sb = new StringBuffer();
			String line = null;
			while ((line = in.readLine()) != null) {
				// Lines are joined without separators, which JSON accepts because line breaks
				// outside strings are only whitespace.
				sb.append(line);
			}
			in.close();
			String jsonText = sb.toString();
			JSONArray jsonArray = JSONArray.parseArray(jsonText);
			for(int i=0;i<jsonArray.size();i++){
				JSONObject object = jsonArray.getJSONObject(i);
				String name = object.getString("name");
				connObject.put(name, object);
			}
			return true;
		}catch(Exception e){
		    return false;
		}
	}

	public long getLastUpdateTime(){
		return lastUpdateTime;
	}

	/**
	 * 设置配置文件连接信息
	 * @param jsonArray
	 */
	public void setConnObject(JSONArray jsonArray){
		// Same registration as setConnFileName without reading a file; entries merge into
		// connObject, so names absent from this array keep their earlier values.
		for(int i=0;i<jsonArray.size();i++){
			JSONObject object = jsonArray.getJSONObject(i);
			String name = object.getString("name");
			connObject.put(name, object);
		}
	}
	
	/**
	 * 判断是否需要首次调用
	 * @return
	 */
	public boolean forClassWithFirst(String path){
		// Always answers true; path is not consulted.
		return true;
	}

	/**
	 * 读取数据文件,按键缓存各数据集
	 * @param connName
	 * @param url 数据文件路径
	 * @return true 成功  false 失败
	 */
	public boolean connect(String connName,String url){
		// Any failure in reading or parsing lands in the catch, prints the trace and returns false
		// without touching lastConnectTime; resultMap keeps whatever was added before the failure.
		try{
			// The cursor is reset first, even if loading then fails.
			indexNum = -1;
			File file = new File(url);
			String content = FileUtils.readFileToString(file, "UTF-8");
			JSONArray array = JSONArray.parseArray(content);
			
			for(int i=0;i<array.size();i++){
				JSONObject object = array.getJSONObject(i);
				
				// Every key of the element is cached. Keys from earlier files stay in resultMap
				// unless the same key reappears, in which case the newer element wins; a file
				// [{"table1":[...]},{"table2":[...]}] gives two entries.
				for(String key: object.keySet()){
					// Prints each key and its element to standard output as a trace.
					System.out.println(key);
					System.out.println(object.toString());
					resultMap.put(key, object);
				}

			}
			lastConnectTime = System.currentTimeMillis();
			return true;
		}catch(Exception e){
			e.printStackTrace();
			return false;
		}
	}
	
	/**
	 * 空实现,始终返回 true
	 * @param url
	 * @param username
	 * @param password
	 * @return
	 */
	public boolean connect(String url,String username,String password){
		return true;
	}
	
	
	/**
	 * 获得所有对象名
	 * @return 包含 total 和 page 的 JSON 字符串
	 */
	public static String getTableName(String type, String url, String username, String password, int page, int pageSize, String keyword){
		// Lists every top-level key of each array element in element order; a key present in two
		// elements appears twice. total is the count of all names and page holds them all, so
		// [{"t1":[]},{"t2":[],"t3":[]}] yields total 3. If the file cannot be read or parsed, the
		// trace is printed and null is returned.
		JSONObject res = new JSONObject();
		JSONArray tables = new JSONArray();
		try {
			File file = new File(url);
			String content = FileUtils.readFileToString(file, "UTF-8");

			JSONArray array = JSONArray.parseArray(content);
			for(int i=0;i<array.size();i++){
				Set<String> keys = array.getJSONObject(i).keySet();
				Iterator<String> iterator = keys.iterator();
				while(iterator.hasNext()){
					tables.add(iterator.next());
				}
			}
			res.put("total", tables.size());
			res.put("page", tables);
			return res.toJSONString();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * 返回当前数据集中前 count 条记录及总条数
	 * @param connName 连接名
	 * @param sql
	 * @param count 返回的记录数
	 * @return 包含 total 和 list 的对象
	 */
	public JSONObject getResultsByPage(String connName,String sql,int count){
		connObject.getJSONObject(connName);
		// Builds the result from httpResult, so open must have selected a dataset; with none, res
		// stays an empty object with neither total nor list.
		JSONObject res = new JSONObject();
		List<Map<String,Object>> list = new ArrayList();
		try{
			Iterator<String> iterator = httpResult.keySet().iterator();
			while(iterator.hasNext()){
				String key = iterator.next();
				JSONArray value = httpResult.getJSONArray(key);
				// total is the full array size, not the number of rows copied.
				res.put("total", value.size());
				// Copies at most count rows. With count 5 and 3 rows, i runs 0..4 but only 0..2
				// pass the size check, giving 3 maps and total 3; a count of 0 or less gives an
				// empty list.
				for(int i=0;i<count;i++){
					Map<String,Object> map = new HashMap();
					if(i<value.size()){
						JSONObject object1 = value.getJSONObject(i);
						// A null element still yields an entry, as an empty map.
						if(object1!=null){
							Iterator<String> item1Iterator = object1.keySet().iterator();
							while(item1Iterator.hasNext()) {
								String key1 = item1Iterator.next();
								map.put(key1, object1.get(key1));
							}

						}
						list.add(map);
					}
				}
				// The same list is put for each key, so when the dataset has several keys the rows
				// of all arrays accumulate in it while total reflects the last key.
				res.put("list", list);
			}
			return res;
		}catch(Exception e){
			// Errors such as a key whose value is not an array print the trace, and the method
			// returns null.
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * 测试连接
	 * @param type
	 * @param url
	 * @param username
	 * @param password
	 * @return 
	 */
	public static boolean testConnection(String type, String url, String username, String password){
		// Succeeds whenever the file can be read as UTF-8 text. The content is not parsed, so a
		// file that connect would reject still tests true.
		try {
			File file = new File(url);
			FileUtils.readFileToString(file, "UTF-8");
			return true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}
	
	
	/**
	 * 获得所有字段列表
	 * @return JSON 数组字符串
	 */
	public String getFieldNames(String sqlStr){
		// Field names come from the first row of each array in the dataset; with several keys, the
		// names of every array are appended in turn. An empty array makes getJSONObject(0) throw
		// and the catch returns null, while with no dataset open the result is "[]".
		JSONArray names = new JSONArray();
		try{
			if(httpResult.size()>0) {
				Iterator<String> iterator = httpResult.keySet().iterator();
				while (iterator.hasNext()) {
					String key = iterator.next();
					JSONArray value = httpResult.getJSONArray(key);
					JSONObject item = value.getJSONObject(0);
					Iterator<String> itemIterator = item.keySet().iterator();
					while(itemIterator.hasNext()){
						names.add(itemIterator.next());
					}
				}
			}
		}catch(Exception e){
			return null;
		}
		return names.toString();
	}

	/**
	 * 下一条记录
	 * @return
	 */
	public boolean next(){
		// Only the first key's array bounds the cursor. With 2 rows, indexNum goes -1 to 0 (true),
		// then 0 to 1 (true), then 1 >= 1 returns false and indexNum stays 1.
		try{
			if(httpResult.size()<=0)
				return false;
			Iterator<String> iterator = httpResult.keySet().iterator();
			if(!iterator.hasNext()) return false;
			String key = iterator.next();
			JSONArray value = httpResult.getJSONArray(key);
			if(indexNum>=value.size()-1) return false;

			indexNum++;
			return true;
		}catch(Exception e){
			return false;
		}
	}

	/**
	 * 根据索引获得字段类型
	 * @return
	 */
	public int getFieldTypeByIndex(int index){
		// Answers 1 for any index while a dataset is open and 0 otherwise; the index is not
		// checked.
		try{
			if(httpResult.size()<=0)
				return 0;
			return 1;
		}catch(Exception e){
			e.printStackTrace();
		}
		return 0;
	}

	/**
	 * 根据索引获得字段名称
	 * @return
	 */
	public String getFieldNameByIndex(int index){
		// Positions are 1-based over the key set of the first row. For a row with keys id then
		// name, index 1 gives id, 2 gives name, and 0 or 3 gives null; names come from row 0
		// whatever the cursor position.
		try{
			if(httpResult.size()>0) {
				Iterator<String> iterator = httpResult.keySet().iterator();
				while (iterator.hasNext()) {
					String key = iterator.next();
					JSONArray value = httpResult.getJSONArray(key);
					JSONObject item = value.getJSONObject(0);
					Iterator<String> itemIterator = item.keySet().iterator();
					int i = 1;
					while(itemIterator.hasNext()){
						String key1 = itemIterator.next();
						if(i==index) return key1;
						i++;
					}
				}
				return null;
			}
		}catch(Exception e){
		}
		return null;
	}

	/**
	 * 根据索引获得字段值
	 * @return
	 */
	public String getValueByIndex(int index,int type){
		// Reads from the row at indexNum, so next must have returned true first; at -1 the row
		// lookup throws and the silent catch yields null.
		try{
			if(httpResult.size()>0) {
				Iterator<String> iterator = httpResult.keySet().iterator();
				while (iterator.hasNext()) {
					String key = iterator.next();
					JSONArray value = httpResult.getJSONArray(key);
					JSONObject item = value.getJSONObject(indexNum);
					Iterator<String> itemIterator = item.keySet().iterator();
					int i = 1;
					while(itemIterator.hasNext()){
						String key1 = itemIterator.next();
						// getString turns the stored value into text, so numbers come back in
						// their string form.
						String value1 = item.getString(key1);
						if(i==index){
							return value1;
						}
						i++;
					}
				}
				return null;
			}
		}catch(Exception e){
		}
		return null;
	}

	/**
	 * 根据索引判断字段值是否为空
	 * @return
	 */
	public boolean getIsNullByIndex(int index,int type){
		// True when the field holds JSON null, and also when the index is out of range, no row is
		// current or no dataset is open, since each of those paths returns true.
		try{
			if(httpResult.size()>0) {
				Iterator<String> iterator = httpResult.keySet().iterator();
				while (iterator.hasNext()) {
					String key = iterator.next();
					JSONArray value = httpResult.getJSONArray(key);
					JSONObject item = value.getJSONObject(indexNum);
					Iterator<String> itemIterator = item.keySet().iterator();
					int i = 1;
					while(itemIterator.hasNext()){
						String key1 = itemIterator.next();
						String value1 = item.getString(key1);
						if(i==index) return value1==null;
						i++;
					}
				}
				return true;
			}
		}catch(Exception e){
		}
		return true;
	}

	/**
	 * Parses the field text at the 1-based index with Integer.parseInt. A missing field, text such
	 * as "1.5", or no current row all end at 0, so a returned 0 may also mean the read failed.
	 */
	public int getIntValueByIndex(int index){
		try{
			if(httpResult.size()>0) {
				Iterator<String> iterator = httpResult.keySet().iterator();
				while (iterator.hasNext()) {
					String key = iterator.next();
					JSONArray value = httpResult.getJSONArray(key);
					JSONObject item = value.getJSONObject(indexNum);
					Iterator<String> itemIterator = item.keySet().iterator();
					int i = 1;
					while(itemIterator.hasNext()){
						String key1 = itemIterator.next();
						String value1 = item.getString(key1);
						if(i==index){
							return Integer.parseInt(value1);
						}
						i++;
					}
				}
				return 0;
			}
		}catch(Exception e){
		}
		return 0;
	}

	/**
	 * Same lookup as getIntValueByIndex but with Long.parseLong; any failure returns 0.
	 */
	public long getLongValueByIndex(int index){
		try{
			if(httpResult.size()>0) {
				Iterator<String> iterator = httpResult.keySet().iterator();
				while (iterator.hasNext()) {
					String key = iterator.next();
					JSONArray value = httpResult.getJSONArray(key);
					JSONObject item = value.getJSONObject(indexNum);
					Iterator<String> itemIterator = item.keySet().iterator();
					int i = 1;
					while(itemIterator.hasNext()){
						String key1 = itemIterator.next();
						String value1 = item.getString(key1);
						if(i==index){
							return Long.parseLong(value1);
						}
						i++;
					}
				}
				return 0;
			}
		}catch(Exception e){
		}
		return 0;
	}

	/**
	 * Parses with Double.parseDouble, so "1.5" gives 1.5 and integer text like "3" gives 3.0;
	 * failures return 0.
	 */
	public double getDoubleValueByIndex(int index){
		try{
			if(httpResult.size()>0) {
				Iterator<String> iterator = httpResult.keySet().iterator();
				while (iterator.hasNext()) {
					String key = iterator.next();
					JSONArray value = httpResult.getJSONArray(key);
					JSONObject item = value.getJSONObject(indexNum);
					Iterator<String> itemIterator = item.keySet().iterator();
					int i = 1;
					while(itemIterator.hasNext()){
						String key1 = itemIterator.next();
						String value1 = item.getString(key1);
						if(i==index){
							return Double.parseDouble(value1);
						}
						i++;
					}
				}
				return 0;
			}
		}catch(Exception e){
		}
		return 0;
	}

	/**
	 * Same as getValueByIndex without the type argument: the field's text, or null when it is
	 * absent or no row is current.
	 */
	public String getStringValueByIndex(int index){
		try{
			if(httpResult.size()>0) {
				Iterator<String> iterator = httpResult.keySet().iterator();
				while (iterator.hasNext()) {
					String key = iterator.next();
					JSONArray value = httpResult.getJSONArray(key);
					JSONObject item = value.getJSONObject(indexNum);
					Iterator<String> itemIterator = item.keySet().iterator();
					int i = 1;
					while(itemIterator.hasNext()){
						String key1 = itemIterator.next();
						String value1 = item.getString(key1);
						if(i==index){
							return value1;
						}
						i++;
					}
				}
				return null;
			}
		}catch(Exception e){
		}
		return null;
	}

	/**
	 * Boolean.parseBoolean yields true only for the text "true" in any letter case; anything else,
	 * including a missing field, gives false.
	 */
	public boolean getBooleanValueByIndex(int index){
		try{
			if(httpResult.size()>0) {
				Iterator<String> iterator = httpResult.keySet().iterator();
				while (iterator.hasNext()) {
					String key = iterator.next();
					JSONArray value = httpResult.getJSONArray(key);
					JSONObject item = value.getJSONObject(indexNum);
					Iterator<String> itemIterator = item.keySet().iterator();
					int i = 1;
					while(itemIterator.hasNext()){
						String key1 = itemIterator.next();
						String value1 = item.getString(key1);
						if(i==index){
							return Boolean.parseBoolean(value1);
						}
						i++;
					}
				}
				return false;
			}
		}catch(Exception e){
		}
		return false;
	}

	/**
	 * Expects the field to hold a whole number, returned as is through Long.parseLong; formatted
	 * date text fails to parse and gives 0.
	 */
	public long getDateValueByIndex(int index){
		try{
			if(httpResult.size()>0) {
				Iterator<String> iterator = httpResult.keySet().iterator();
				while (iterator.hasNext()) {
					String key = iterator.next();
					JSONArray value = httpResult.getJSONArray(key);
					JSONObject item = value.getJSONObject(indexNum);
					Iterator<String> itemIterator = item.keySet().iterator();
					int i = 1;
					while(itemIterator.hasNext()){
						String key1 = itemIterator.next();
						String value1 = item.getString(key1);
						if(i==index){
							return Long.parseLong(value1);
						}
						i++;
					}
				}
				return 0;
			}
		}catch(Exception e){
		}
		return 0;
	}

	/**
	 * Uses the same numeric parsing as getDateValueByIndex.
	 */
	public long getDateTimeValueByIndex(int index){
		try{
			if(httpResult.size()>0) {
				Iterator<String> iterator = httpResult.keySet().iterator();
				while (iterator.hasNext()) {
					String key = iterator.next();
					JSONArray value = httpResult.getJSONArray(key);
					JSONObject item = value.getJSONObject(indexNum);
					Iterator<String> itemIterator = item.keySet().iterator();
					int i = 1;
					while(itemIterator.hasNext()){
						String key1 = itemIterator.next();
						String value1 = item.getString(key1);
						if(i==index){
							return Long.parseLong(value1);
						}
						i++;
					}
				}
				return 0;
			}
		}catch(Exception e){
		}
		return 0;
	}

	public byte[] getBlobValueByIndex(int index){
		// Always returns null.
		return null;
	}
	
	/**
	 * 根据表名打开数据集
	 * @param sql
	 * @return 打开数据集成功或者失败
	 */
	public boolean open(String sql,int fetchSize){
	    // sql is used as a key into resultMap, not as a query. A hit replaces httpResult and
	    // rewinds the cursor; a miss leaves the previous dataset and cursor in place.
	    if(resultMap.get(sql)!=null){
			httpResult = resultMap.get(sql);
			indexNum = -1;
			return true;
		}
		return false;
	}

	/**
	 * 关闭数据集,始终返回 true
	 * @return
	 */
	public boolean close(){
		return true;
	}

	/**
	 * 当前查询集字段总数
	 * @return
	 */
	public int getFieldCount(){
		// Counts the keys of the first row. With several arrays in the dataset, i is overwritten
		// on each pass, so the last key's array decides; an empty array counts as 0 fields rather
		// than throwing.
		if(httpResult.size()>0) {
			int i = 0;
			Iterator<String> iterator = httpResult.keySet().iterator();
			while (iterator.hasNext()) {
				String key = iterator.next();
				JSONArray value = httpResult.getJSONArray(key);
				JSONObject item = value.size()>0?value.getJSONObject(0):new JSONObject();
				i = item.keySet().size();
			}
			return i;
		}
		return 0;
	}

	/**
	 * 获取连接信息
	 * @return
	 */
	public String getConnURL(String connName){
		// Looks up the named entry in connObject, loads a JDBC driver class picked by the first
		// matching substring of its url, and returns that url. An unknown name, an entry without
		// url, or a driver class missing from the classpath all end in the catch and return null.
		try {
			JSONObject object = connObject.getJSONObject(connName);
			String url = object.getString("url");
			// Checks run in this order and are case sensitive, so a url containing both "sqlite"
			// and "mysql" loads only the SQLite driver. A url matching none of them loads no
			// driver and is still returned.
			if (url.contains("sqlite")) {
				Class.forName("org.sqlite.JDBC");
			} else if (url.contains("postgresql")) {
				Class.forName("org.postgresql.Driver");
			} else if (url.contains("oracle")) {
				Class.forName("oracle.jdbc.driver.OracleDriver");
			} else if (url.contains("mysql")) {
				Class.forName("com.mysql.cj.jdbc.Driver");
			} else if (url.contains("sqlserver")) {
				Class.forName("com.microsoft.sqlserver.jdbc.SQLServerDriver");
			} else if (url.contains("odbc")) {
				Class.forName("sun.jdbc.odbc.JdbcOdbcDriver");
			} else if (url.contains("Excel")) {
				Class.forName("sun.jdbc.odbc.JdbcOdbcDriver");
			} else if (url.contains("Access")) {
				Class.forName("sun.jdbc.odbc.JdbcOdbcDriver");
			} else if (url.contains("db2")) {
				Class.forName("com.ibm.db2.jcc.DB2Driver");
			} else if (url.contains("informix")) {
				Class.forName("com.informix.jdbc.IfxDriver");
			} else if (url.contains("hive")) {
				Class.forName("org.apache.hive.jdbc.HiveDriver");
			} else if (url.contains("sap")) {
				Class.forName("com.sap.db.jdbc.Driver");
			} else if (url.contains("ignite")) {
				Class.forName("org.apache.ignite.IgniteJdbcDriver");
			}
			if (connObject != null) {
				if (object != null) {
					return object.getString("url");
				}
			}
		}catch(Exception e){
		}
		return null;
	}

	/**
	 * 断开数据源
	 * @return
	 */
	public boolean disConnect(){
		// Only rewinds the cursor; httpResult and resultMap stay, so next starts again from the
		// first row.
		indexNum = -1;
		return true;
	}

	public long getLastConnectTime(){
		return lastConnectTime;
	}

	public boolean isCacheObject(){
		return true;
	}
	
	/**
	 * Demo run: loads the file named by the first argument or a default path, opens the dataset
	 * keyed "table1" and prints every row as name=value pairs separated by spaces.
	 */
	public static void main(String[] args) throws Exception
	{
		SeeyonDB seeyonDB = new SeeyonDB();
		seeyonDB.connect("a",args.length>0?args[0]:"D:"+File.separator+"DATA.txt");
		seeyonDB.open("table1",0);
		System.out.println(seeyonDB.getFieldTypeByIndex(1));
		// The field count is taken once from the first row, so later rows with more keys print
		// only that many fields.
		int fieldCount = seeyonDB.getFieldCount();
		while(seeyonDB.next()){
			StringBuffer sb = new StringBuffer();
			for(int i=1;i<=fieldCount;i++){
				sb.append(i>1?" ":"").append(seeyonDB.getFieldNameByIndex(i)).append("=").append(seeyonDB.getStringValueByIndex(i));
			}
			System.out.println(sb);
		}
		seeyonDB.close();
		seeyonDB.disConnect();
	}
}
