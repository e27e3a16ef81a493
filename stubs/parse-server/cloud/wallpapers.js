// Cloud functions of the wallpapers part (stand-in for the app's own cloud code): count a view or a
// download of a Wallpaper row. Wallpaper rows are the backend's, not the user's, so the counters are
// raised with the master key. Each returns the new count as a string, as CloudFunctions reads it.

async function incrementCounter(request, field) {
  const wallpaperId = request.params.wallpaperId;
  if (!wallpaperId) {
    throw new Parse.Error(Parse.Error.INVALID_QUERY, 'wallpaperId is required');
  }
  const wallpaper = await new Parse.Query('Wallpaper').get(wallpaperId, { useMasterKey: true });
  wallpaper.increment(field);
  await wallpaper.save(null, { useMasterKey: true });
  return String(wallpaper.get(field));
}

Parse.Cloud.define('incrementWallpaperViews', (request) => incrementCounter(request, 'viewsCount'));

Parse.Cloud.define('incrementWallpaperDownloads', (request) => incrementCounter(request, 'downloadsCount'));
