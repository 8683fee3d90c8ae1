/*
 * Keeps each provider's cloud as a plain folder: login or loadAsString marks the session signed
 * in, after which file() maps every cloud path below the root, and before which it throws
 * AuthenticationException.
 */
package cloud;

import android.content.Context;

import com.cloudrail.si.exceptions.AuthenticationException;
import com.cloudrail.si.exceptions.ParseException;
import com.cloudrail.si.interfaces.CloudStorage;
import com.cloudrail.si.types.CloudMetaData;
import com.cloudrail.si.types.SpaceAllocation;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * STAND-IN for the cloud providers' services, which need the internet, a browser sign-in and
 * the provider's keys. It keeps the cloud of one provider in a folder on this machine
 * (files/cloud/<provider> of the app): cloud paths are paths below that folder, and the
 * account is the folder's owner. Only the members CloudClient calls are served; the others throw
 * UnsupportedOperationException.
 */
class FolderCloudStorage implements CloudStorage
{
	private final File root;
	private boolean signedIn = false;

	FolderCloudStorage(Context context, String providerName)
	{
		root = providerName == null ? null : new File(context.getFilesDir(), "cloud/" + providerName);
	}

	private File file(String path)
	{
		if(!signedIn)
			throw new AuthenticationException("not signed in");
		return new File(root, path);
	}

	@Override
	public void login()
	{
		// Login only makes sure the local folder exists, with no browser or provider sign-in as
		// CloudRail's services perform.
		if(root == null || !(root.isDirectory() || root.mkdirs()))
			throw new AuthenticationException("no account for this provider");
		signedIn = true;
	}

	@Override
	public String saveAsString()
	{
		return root.getAbsolutePath();
	}

	@Override
	public void loadAsString(String savedState) throws ParseException
	{
		// The saved state must name this provider's folder, and no provider token is checked.
		if(root == null || savedState == null || !new File(savedState).equals(root.getAbsoluteFile()) || !root.isDirectory())
			throw new ParseException("not a session of this provider");
		signedIn = true;
	}

	@Override
	public String getUserLogin()
	{
		try
		{
			return Files.getOwner(file("").toPath()).getName();
		} catch(IOException e)
		{
			throw new UncheckedIOException(e);
		}
	}

	@Override
	public boolean exists(String path)
	{
		return file(path).exists();
	}

	@Override
	public void createFolder(String path)
	{
		if(!file(path).mkdirs())
			throw new UncheckedIOException(new IOException("cannot create " + path));
	}

	@Override
	public List<CloudMetaData> getChildren(String path)
	{
		ArrayList<CloudMetaData> result = new ArrayList<>();
		File[] files = file(path).listFiles();
		if(files != null)
		{
			for(File f : files)
			{
				CloudMetaData cmd = new CloudMetaData();
				cmd.setName(f.getName());
				cmd.setPath(path + "/" + f.getName());
				cmd.setFolder(f.isDirectory());
				cmd.setSize((int) f.length());
				cmd.setModifiedAt(f.lastModified());
				cmd.setContentModifiedAt(f.lastModified());
				result.add(cmd);
			}
		}
		return result;
	}

	@Override
	public void uploadWithContentModifiedDate(String path, InputStream stream, long size, boolean overwrite, long contentModifiedDate)
	{
		File target = file(path);
		if(target.exists() && !overwrite)
			throw new UncheckedIOException(new IOException(path + " exists"));
		File part = new File(target.getPath() + ".part");
		try(OutputStream out = new FileOutputStream(part))
		{
			byte[] buffer = new byte[64 * 1024];
			int n;
			// The size argument is ignored, and the whole stream is copied.
			while((n = stream.read(buffer)) > 0)
				out.write(buffer, 0, n);
		} catch(IOException e)
		{
			part.delete();
			throw new UncheckedIOException(e);
		}
		part.setLastModified(contentModifiedDate);
		if(!part.renameTo(target))
			throw new UncheckedIOException(new IOException("cannot write " + path));
	}

	@Override
	public SpaceAllocation getAllocation()
	{
		SpaceAllocation allocation = new SpaceAllocation();
		allocation.setUsed(used(file("")));
		allocation.setTotal(root.getTotalSpace());
		return allocation;
	}

	private static long used(File f)
	{
		long sum = f.isFile() ? f.length() : 0;
		File[] children = f.listFiles();
		if(children != null)
			for(File c : children)
				sum += used(c);
		return sum;
	}

	@Override
	public void logout()
	{
		throw new UnsupportedOperationException();
	}

	@Override
	public InputStream download(String path)
	{
		throw new UnsupportedOperationException();
	}

	@Override
	public void upload(String path, InputStream stream, long size, boolean overwrite)
	{
		throw new UnsupportedOperationException();
	}

	@Override
	public void move(String sourcePath, String destinationPath)
	{
		throw new UnsupportedOperationException();
	}

	@Override
	public void delete(String path)
	{
		throw new UnsupportedOperationException();
	}

	@Override
	public void copy(String sourcePath, String destinationPath)
	{
		throw new UnsupportedOperationException();
	}

	@Override
	public CloudMetaData getMetadata(String path)
	{
		throw new UnsupportedOperationException();
	}

	@Override
	public List<CloudMetaData> getChildrenPage(String path, long offset, long limit)
	{
		throw new UnsupportedOperationException();
	}

	@Override
	public String getUserName()
	{
		throw new UnsupportedOperationException();
	}

	@Override
	public String createShareLink(String path)
	{
		throw new UnsupportedOperationException();
	}

	@Override
	public InputStream getThumbnail(String path)
	{
		throw new UnsupportedOperationException();
	}

	@Override
	public List<CloudMetaData> search(String query)
	{
		throw new UnsupportedOperationException();
	}
}
