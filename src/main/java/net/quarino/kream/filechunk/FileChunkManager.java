/*
 * Packs a directory tree into one file as a run of Java-serialized header objects, with each file
 * header followed by that file's raw bytes, and reads such a file back as a tree of TMDirectory
 * and TMFile nodes. genTMFFile writes the whole pack. decodeTMF reads the headers in order,
 * rebuilds the tree by matching each header's parent path against directories already seen, and
 * records where each file's bytes begin. decodeTMF stores the pack path in mTMFPath, which
 * getByte, addFile and mkdir use afterwards, so they need a decoded pack first. New entries and
 * sign records are appended to the end of the same file.
 */
package net.quarino.kream.filechunk;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Vector;

/**
 *
 * 파일 포맷 생성하는 코드
 * 1. 해당 폴더의 파일 리스트를 받아냄
 * 2. 리스트의 파일명, 파일사이즈를 헤더 클래스에 담음
 * 3. 헤더 클래스를 시리얼라이즈하여 기록
 * 4. 헤더 1step, 파일 데이터 2step 순서로 파일을 만듬
 */

public class FileChunkManager implements Serializable{
	
	private static final long serialVersionUID = 1L;
	/**
	 * Sign given to the constructor; decodeTMF returns null while it is null, and appends it to a
	 * pack that has no sign.
	 */
	private String mInputSign = null;
	/**
	 * Pack path, set only by decodeTMF; getByte returns null while it is null.
	 */
	private String mTMFPath = null;
	/**
	 * Cached serialized header size; 0 means no header has been measured yet.
	 */
	private int mHeaderSize = 0;
	
	/**
	 * directory 또는 file 개체를 나타냅니다.
	 * @subgroup Common
	 *
	 */
	public class TMFile implements Serializable{
		private static final long serialVersionUID = 1L;
		/**
		 * Holds this entry's name, parent path, data offset and size; mManager supplies the pack
		 * path used to read the bytes.
		 */
		private TMFileHeader mHeader;
		private FileChunkManager mManager = null;
		
		protected void setHeader(TMFileHeader header){
			mHeader = header;
		}
		
		public TMFileHeader getHeader(){
			return mHeader;
		}
		
		protected void setManager(FileChunkManager fcm){
			mManager = fcm;
		}
		
		protected FileChunkManager getManager(){
			return mManager;
		}
		
		protected String getSign(){
			return mInputSign;
		}
		
		/**
		 * Creates the target if it is missing, then overwrites it with the whole byte array read
		 * by getByte.
		 */
		public boolean exportToFile(File target) throws Exception{
			if(target==null){
				return false;
			}
			if(!target.exists()){
				target.createNewFile();
			}
			
			FileOutputStream fos = new FileOutputStream(target);
			BufferedOutputStream bos = new BufferedOutputStream(fos);
			byte[] b = getByte(); 
			bos.write(b);
			bos.close();
			fos.close();
			return true;
		}

		/**
		 * 요청한 항목의 이름을 리턴합니다.
		 * @return
		 */
		public String getName(){
			return getHeader()==null? null:getHeader().getFileName();
		}
		

		/**
		 * 파일의 데이터를 바이트 배열로 리턴합니다.<br>
		 * 파일의 크기에 따라 느려질 수 있으며 최대 2Gbyte 까지 가능.
		 * @return
		 * @throws Exception 
		 */
		public byte[] getByte() throws Exception{
			// Opens the pack again on each call, skips to mFileStartPos and reads mFileSize bytes;
			// for example, start 300 and size 10 return pack bytes 300 to 309. The int cast limits
			// the size to the int range.
			byte[] bytes = null;
			if((mHeader==null)||mHeader.mIsDirectory||(mManager.mTMFPath==null)){
				return null;
			}
			FileInputStream fis = new FileInputStream(mManager.mTMFPath);
			BufferedInputStream bis = new BufferedInputStream(fis);
			bytes = new byte[(int)mHeader.mFileSize];
			bis.skip(mHeader.mFileStartPos);
			bis.read(bytes, 0, (int)mHeader.mFileSize);
			bis.close();
			fis.close();
			return bytes;
		}
		
		
		/**
		 * Needs a header to be set; it reads mHeader without a null check.
		 */
		public long length(){
			return mHeader.mFileSize;
		}
	}
	
	
	public class TMDirectory extends TMFile implements Serializable{
		
		private static final long serialVersionUID = 1L;
		/**
		 * Keeps children in insertion order for index access; the hash beside it serves name
		 * lookups.
		 */
		private Vector<TMFile> mChildFiles = new Vector<TMFile>();
		/**
		 * addChild fills both collections; with a duplicate name, the hash keeps only the last
		 * entry while the list keeps both.
		 */
		private HashMap<String, TMFile> mChildFileHash = new HashMap<String, TMFile>();
		
		public TMDirectory(){
			
		}
		
		public int getChildCount(){
			return mChildFiles.size();
		}
		
		protected void addChild(TMFile f){
			mChildFiles.add(f);
			mChildFileHash.put(f.getHeader().getFileName(), f);
		}
		
		/**
		 * 현재 디렉토리에 파일 추가합니다.<br>
		 * 단일 파일일 경우 파일만 복사되며<br>
		 * 디렉토리일 경우 서브디렉토리까지 모두 추가합니다.<br><br>
		 * @param f
		 * @return
		 * @throws Exception
		 */
		public boolean addFile(File f) throws Exception{
			if(f == null){
				return false;
			}
			if(!f.exists()){
				return false;
			}
			if(f.isDirectory()){
				File[] files = f.listFiles();
				for(int i=0; i<files.length; i++){
					if(!addFilePrivate(files[i])){
						return false;
					}
				}
			}else{
				if(!addFilePrivate(f)){
					return false;
				}
			}
			return true;
		}
		@SuppressWarnings("resource")
		private boolean addFilePrivate(File f) throws Exception{
			if(f == null){
				return false;
			}
			if(!f.exists()){
				return false;
			}
			if(f.isDirectory()){
				TMDirectory dir = mkdir(f.getName());
				if(dir==null){
					return false;
				}
				File[] files = f.listFiles();
				for(int i=0; i<files.length; i++){
					if(!dir.addFilePrivate(files[i])){
						return false;
					}
				}
				return true;
			}else{
				TMFileHeader header = new TMFileHeader();
				
				header.setFileName(f.getName());
				// The parent path is this directory's own parent path plus its name; under the
				// decoded root ("." and "root") this gives "./root", the same key decodeTMF uses.
				header.setSuperPath(getHeader().getSuperPath()+"/"+getHeader().getFileName());
				int headerSize = getHeaderSize(header);
				
				header.mFileSize = f.length();
				// If a header measured 1200 bytes, a 10-byte file gives an object size of 1210.
				header.mObjectSize = header.mFileSize + headerSize; // 헤더 사이즈 + 파일 사이즈
				header.mIsDirectory = false;
				FileOutputStream fos = new FileOutputStream(getManager().mTMFPath, true);
				// Writes no stream header, so the appended objects continue the stream that
				// decodeTMF reads with a single ObjectInputStream.
				AppendingObjectOutputStream oos = new AppendingObjectOutputStream(fos);
				FileInputStream fis = new FileInputStream(f);
				BufferedInputStream bis = new BufferedInputStream(fis);
				// Header first, then data, matching decodeTMF, which reads a header and then skips
				// mFileSize bytes.
				oos.writeObject(header);
				// Takes the pack length after the header write as the start of this file's data.
				header.mFileStartPos = new File(getManager().mTMFPath).length(); // 파일 start pos
				byte[] buf = new byte[1024];
				for(;;){
					int len= bis.read(buf);
					if(len<=0){
						break;
					}
					fos.write(buf, 0, len);
				}
				bis.close();
				fis.close();
				oos.close();
				fos.close();
				TMFile file = new TMFile();
				file.setHeader(header);
				file.setManager(getManager());
				addChild(file);
				return true;
			}
		}
		
		// 이름이 null 이거나 같은 이름의 항목이 이미 있으면 null을 리턴함
		public TMDirectory mkdir(String name) throws Exception{
			if(name==null){
				return null;
			}
			if(getFileByName(name)!=null){
				return null;
			}
			TMFileHeader header = new TMFileHeader();
			header.setFileName(name);
			String superPath = getHeader().getSuperPath()+"/"+getHeader().getFileName();
			header.setSuperPath(superPath);
			int headerSize = getHeaderSize(header);
			header.mFileSize = 0;
			
			// The data start is the current pack end plus this header's size, which is just past
			// its own header; a directory writes no data after it.
			header.mFileStartPos = new File(getManager().mTMFPath).length() + headerSize; // 파일 start pos
			header.mObjectSize = headerSize; // 헤더 사이즈 + 파일 사이즈
			header.mIsDirectory = true;
			FileOutputStream fos = new FileOutputStream(getManager().mTMFPath, true);
			
			AppendingObjectOutputStream oos = new AppendingObjectOutputStream(fos);
			
			oos.writeObject(header);
			
			oos.close();
			
			fos.close();
			
			TMFile file = new TMDirectory();
			file.setHeader(header);
			file.setManager(getManager());
			addChild(file);
			return (TMDirectory)file;
		}
		
		public TMFile getFileByIndex(int index){
			return index < getChildCount() ? mChildFiles.get(index) : null;
		}

		/**
		 * A name containing / or \ is walked one segment at a time: "a/b/c.txt" enters directory
		 * a, then b, then looks up c.txt there. Empty segments from leading or doubled separators
		 * are skipped, and split drops a trailing empty one, so "a/" looks up "a".
		 */
		public TMFile getFileByName(String name){
			TMFile file = null;
			if(name.contains("/")||name.contains("\\")){
				File f = new File(name);
				String[] folders = f.getPath().split("[/\\\\]");
				TMDirectory parentDir = this;
				for(int i=0; i<folders.length-1; i++){
					if (folders[i] == null || folders[i].equals("")) {
						continue; 
					}
					parentDir = parentDir.getDirectoryByName(folders[i]);
					if(parentDir==null){
						return null;
					}
				}
				return parentDir.getFileByName(folders[folders.length-1]);
			}else{
				file = mChildFileHash.get(name);
			}
			return file == null ? null : file;
		}
		
		/**
		 * Returns null when the name is missing or names a plain file.
		 */
		public TMDirectory getDirectoryByName(String name) {
			TMFile f = getFileByName(name);
			f = f instanceof TMDirectory ? f : null;
			return (TMDirectory)f;
		}

		/**
		 * Picks children by the header's directory flag and keeps insertion order.
		 */
		public TMDirectory[] listDirectories() {
			TMFile[] files = new TMFile[mChildFiles.size()];
			files = mChildFiles.toArray(files);
			Vector<TMDirectory> dirs = new Vector<TMDirectory>();
			for(int i=0; i<files.length; i++){
				if(files[i].getHeader().mIsDirectory){
					dirs.add((TMDirectory)files[i]);
				}
			}
			TMDirectory[] listdirs = new TMDirectory[dirs.size()];
			listdirs = dirs.toArray(listdirs);
			return listdirs;
		}
		
		public TMFile[] listFiles() {
			TMFile[] files = new TMFile[mChildFiles.size()];
			files = mChildFiles.toArray(files);
			return files;
		}
		
		@Override
		public boolean exportToFile(File targetRoot) throws Exception{
			
			TMFile[] files = listFiles();
			for(int i=0; i<files.length; i++){
				File f = new File(targetRoot, files[i].getName());
				if(files[i].getHeader().mIsDirectory){
					f.mkdir();
				}
				files[i].exportToFile(f);
			}
			return true;
		}
		
	}
	
	/**
	 * Used for every append after the pack is first written.
	 */
	private class AppendingObjectOutputStream extends ObjectOutputStream {
		public AppendingObjectOutputStream(OutputStream out) throws IOException {
			super(out);
		}
				
		@Override
		protected void writeStreamHeader() throws IOException {
			// do not write a header, but reset:
			reset();
		}
	}

	public class TMFileHeader implements Serializable{
		private static final long serialVersionUID = 1L;
		/**
		 * Names are stored in fixed 512-byte arrays, so the serialized size does not depend on
		 * name length, which lets one cached header size serve every header; a name longer than
		 * 512 bytes makes System.arraycopy throw IndexOutOfBoundsException.
		 */
		private byte[] mSuperPath = new byte[512];
		private byte[] mFileName = new byte[512];
		/**
		 * These lengths mark how many bytes of the arrays are valid.
		 */
		private int mFileNameLength;
		private int mSuperPathLength;
		private static final int STRING_MAX_SIZE = 512; // 512bytes 이상은 이름에 사용 불가(superpath, filename 모두 해당)

		/**
		 * decodeTMF recomputes the start offset from the stream position, replacing the stored
		 * value.
		 */
		long mFileStartPos;
		long mFileSize;
		long mObjectSize;
		boolean mIsDirectory;
		
		protected void setFileName(String name){
			if(name!=null){
				// Encodes with the platform default charset; getFileName decodes with the same
				// default, so names match only under the same charset.
				byte[] namebyte = name.getBytes();
				mFileNameLength = namebyte.length;
				System.arraycopy(namebyte, 0, mFileName, 0, namebyte.length);				
			}
		}
		protected void setSuperPath(String path){
			if(path!=null){
				byte[] pathbyte = path.getBytes();
				mSuperPathLength = pathbyte.length;
				System.arraycopy(pathbyte, 0, mSuperPath, 0, pathbyte.length);
			}
		}
		public String getFileName(){
			return new String(mFileName, 0, mFileNameLength);
		}
		
		protected String getSuperPath(){
			return new String(mSuperPath, 0, mSuperPathLength);
		}
		
		
	}

	/**
	 * 패킹 유틸객체 생성, 사용시 사인 값은 필수사항입니다.
	 * @subgroup Common
	 * 
	 * @param sign 사인 값
	 * 
	 */
	public FileChunkManager(String sign){
		mInputSign = sign;
	}

	/**
	 * Appends a header whose file name carries the sign. decodeTMF keeps the last sign header it
	 * reads, so a later one overrides an earlier one.
	 */
	private void signTMF(String sign, String tmfPath) throws Exception{
		// 사인은 super path 가 %%%SIGN%%% 인 헤더로 파일 끝에 덧붙임
		TMFileHeader signHeader= new TMFileHeader();// 생성
		signHeader.setFileName(sign);
		signHeader.setSuperPath("%%%SIGN%%%");
		FileOutputStream fos = new FileOutputStream(tmfPath, true);
		AppendingObjectOutputStream aos = new AppendingObjectOutputStream(fos);
		aos.writeObject(signHeader);
		aos.close();
		fos.close();
	}
	
	/**
	 * Measures once through a fresh ObjectOutputStream, which includes the stream header and class
	 * descriptors, and caches the result. After the first call the argument is ignored.
	 * TMFileHeader is an inner class, so the measurement also includes the enclosing manager that
	 * it references.
	 */
	private int getHeaderSize(TMFileHeader header) throws Exception{
		if(mHeaderSize==0){
			int size = 0;
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			ObjectOutputStream oos = new ObjectOutputStream(bos);
			oos.writeObject(header);
			size = bos.toByteArray().length;
			mHeaderSize = size;
			oos.close();
			bos.close();
		}
		return mHeaderSize;
	}

	@SuppressWarnings("resource")
	private boolean genFileStructureRecur(File sourceRoot, BufferedOutputStream out, ObjectOutputStream oos, String relativeRootPath)throws Exception{
		if((sourceRoot==null)||(out==null)){
			return false;
		}
		File f = sourceRoot;
		TMFileHeader header = new TMFileHeader();
		header.setFileName(f.getName());
		header.mFileSize = f.isDirectory()?0:f.length();
		header.mIsDirectory = f.isDirectory();

		// The object size is taken before the parent path is set, which does not change the size
		// because the arrays are fixed.
		header.mObjectSize = getHeaderSize(header) + header.mFileSize;
		header.setSuperPath(relativeRootPath);
		oos.writeObject(header);
		if(!f.isDirectory()){
			FileInputStream fis = new FileInputStream(f);
			BufferedInputStream bis = new BufferedInputStream(fis);
			byte[] buf = new byte[1024];
			for(;;){
				int len = bis.read(buf);
				if(len<=0){
					break;
				}
				out.write(buf, 0, len);
			}
			bis.close();
			fis.close();
		}else{
			File[] childs = f.listFiles();
			for(int i=0; i<childs.length; i++){
				genFileStructureRecur(childs[i], out, oos, relativeRootPath+"/"+f.getName());
			}
		}
		return true;
	}
	

	/**
	 * 지정한 디렉토리를 지정한 이름의 단일 패킹파일로 생성합니다.<br>
	 * 지정된 디렉토리의 루트 디렉토리를 기준으로 생성하며 디렉토리 정보도 저장됩니다.
	 * @param sourceRoot 패키징 시 최상위 디렉토리
	 * @param targetPath 대상 파일
	 * @throws Exception
	 */
	public void genTMFFile(String sourceRoot, String targetPath) throws Exception{
		// 루트 원본 경로를 기준으로 기록함
		
		// 파일 생성
		File sourceRootPath = new File(sourceRoot+"/");
		File targetFilePath =  new File(targetPath);
		if(!targetFilePath.exists()){
			targetFilePath.createNewFile();
		}
		FileOutputStream fos = new FileOutputStream(targetFilePath);
		BufferedOutputStream bos = new BufferedOutputStream(fos);

		ObjectOutputStream oos = new ObjectOutputStream(bos);
		try{
			File[] childfiles = sourceRootPath.listFiles();
			for(int i=0; i<childfiles.length; i++){
				genFileStructureRecur(childfiles[i], bos, oos, "./root"); // 상대경로 필요함
			}
		}catch(Exception e){
			// 실패하면 스트림을 닫고 예외를 호출한 쪽에 넘김
			throw e;
		}finally{
			if(oos!=null){
				oos.close();
			}
			if(bos!=null){
				bos.close();
			}
			if(fos!=null){
				fos.close();
			}
		}
	}
	
	/**
	 * tmf 파일 사이닝 값을 지웁니다.
	 * @param tmfPath
	 * @throws Exception
	 */
	public void clearSign(String tmfPath) throws Exception{
		signTMF("CLEARED_SIGN", tmfPath);
	}
	
	/**
	 * 지정된 단일 패킹파일을 디코딩합니다.
	 * @param tmfPath
	 * @return
	 * @throws Exception 
	 */
	@SuppressWarnings("resource")
	public TMDirectory decodeTMF(String tmfPath) throws Exception{
		/**
		 * 1. open file
		 * 2. read headers and signed data
		 * 3. sign the file if it has no signature
		 */

		if(mInputSign==null){
			return null;
		}
		if(tmfPath==null){
			return null;
		}
		File tmfFile = new File(tmfPath);
		long tmfSize = tmfFile.length();
		FileInputStream is = new FileInputStream(tmfPath);
		ObjectInputStream ois = new ObjectInputStream(is){
			// Accepts only TMFileHeader, FileChunkManager (reached through each header's
			// enclosing-instance reference) and byte arrays; any other class makes reading fail
			// with InvalidClassException.
			@Override
			protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
				String name = desc.getName();
				if(!name.equals(TMFileHeader.class.getName())
						&& !name.equals(FileChunkManager.class.getName())
						&& !name.equals("[B")){
					throw new InvalidClassException(name, "Unexpected class in TMF file");
				}
				return super.resolveClass(desc);
			}
		};
		mTMFPath = tmfPath;
		// The synthetic root header "." plus "root" gives the key "./root", which genTMFFile uses
		// as the parent path for top-level entries.
		TMDirectory root = new TMDirectory();
		TMFileHeader header = new TMFileHeader();
		header.setSuperPath(".");
		header.setFileName("root");
		header.mIsDirectory = true;
		root.setHeader(header);
		root.setManager(this);
		String decodedSign = null;
		HashMap<String, TMDirectory> dirHash = new HashMap<String, TMDirectory>();
		dirHash.put("./root", root);
		TMFile f;
		header = (TMFileHeader)ois.readObject();

		while(header!=null){
			// A negative size ends the scan.
			if(header.mFileSize<=-1){
				break;
			}
			// Sign records add no node; each one replaces the previous sign value.
			if(header.getSuperPath().equals("%%%SIGN%%%")){
				decodedSign = header.getFileName();
				if(is.available()!=0){
					header = (TMFileHeader)ois.readObject();
				}else{
					break;
				}
				continue;
			}
			// The data offset is the total size minus the bytes still unread; for example, a size
			// of 5000 with 3800 remaining gives 1200.
			header.mFileStartPos = tmfSize - is.available();
			if(header.mIsDirectory){
				f = new TMDirectory();
				dirHash.put(header.getSuperPath()+"/"+header.getFileName(), (TMDirectory)f);
			}else{
				f = new TMFile();
			}
			f.setManager(this);
			f.setHeader(header);
			String superPath = header.getSuperPath();
			// The parent directory's header must appear earlier in the stream so that its key is
			// already in dirHash.
			TMDirectory superDir = dirHash.get(superPath);
			superDir.addChild(f);
			// Skips the data bytes so that the next read starts at the following header.
			is.skip(header.mFileSize);
			if(is.available()!=0){
				try{
					// A failed read ends the scan and keeps the entries read so far.
					header = (TMFileHeader)ois.readObject();
				}catch(Exception e){
					break;
				}
			}else{
				break;
			}
		}
		ois.close();
		is.close();
		
		// Unless the input sign is the placeholder value, an unsigned or cleared pack gets the
		// input sign appended.
		if(!mInputSign.equals("MASTER_SIGN_PLACEHOLDER")){
			if((decodedSign==null)||(decodedSign.equals("CLEARED_SIGN"))){
				signTMF(mInputSign, tmfPath);
				decodedSign = mInputSign;
			}
			mInputSign.equals(decodedSign);
		}
		
		return root;
	}

}
