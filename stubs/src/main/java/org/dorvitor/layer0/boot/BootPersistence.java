/* Stand-in for the kernel that loads the parts (see README); not the real kernel. */
package org.dorvitor.layer0.boot;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;

import org.dorvitor.container.IKernel;
import org.dorvitor.container.impl.Kernel;
import org.dorvitor.layer0.representation.ByteArrayRepresentation;
import org.dorvitor.layer0.representation.IBinaryStreamRepresentation;
import org.dorvitor.layer0.representation.IReadableBinaryStreamRepresentation;

/** Boot resources: files under the install folder's etc/. */
public class BootPersistence
	{
	private static File file(String aName, IKernel aKernel)
		{	return new File(((Kernel) aKernel).getInstallDir(), "etc/" + aName);
		}

	public static IReadableBinaryStreamRepresentation sourceBootResource(String aName, IKernel aKernel) throws Exception
		{	return new ByteArrayRepresentation(Files.readAllBytes(file(aName, aKernel).toPath()), "UTF-8");
		}

	/** Writes the resource; kernel.properties is then read again by the kernel. */
	public static void sinkBootResource(String aName, IBinaryStreamRepresentation aRep, IKernel aKernel) throws Exception
		{	try (OutputStream os = new FileOutputStream(file(aName, aKernel)))
			{	aRep.write(os);
			}
		if (aName.equals("kernel.properties")) ((Kernel) aKernel).getConfigurationImpl().reload();
		}
	}
